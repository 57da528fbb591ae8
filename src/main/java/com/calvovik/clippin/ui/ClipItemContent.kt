/*
 * Supplies the row content for a lazy list of clips. For each index it looks up the clip, works
 * out whether the pin limit is reached and builds four click callbacks. Each callback is stored in
 * the composer and reused across recompositions until one of its inputs changes. Because the
 * display states are read during composition, a change to any of them recomposes the row. The
 * clip, the flags and the callbacks are then handed to ClipRow.
 */
package com.calvovik.clippin.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.calvovik.clippin.data.Clip
import com.calvovik.clippin.data.ClipRepository
import com.calvovik.clippin.data.RowDensity
import kotlinx.coroutines.CoroutineScope

// Item content of the clip list: renders a ClipRow with remembered copy, detail, pin and remove actions.
internal class ClipItemContent(
    private val items: List<Clip>,
    private val context: Context,
    private val moveToTop: State<Boolean>,
    private val repo: ClipRepository,
    private val copyFeedback: State<Boolean>,
    private val scope: CoroutineScope,
    private val pinLimit: State<Int>,
    private val pinned: State<List<Clip>>,
    private val density: State<RowDensity>,
    private val showBadge: State<Boolean>,
    private val showSource: State<Boolean>,
    private val snackbar: SnackbarHostState,
    private val detail: MutableState<Clip?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val composer = currentComposer
        val changed = 0
        // dirty collects change bits for each parameter from composer.changed: 0x4 or 0x2 for
        // itemScope, and 0x20 or 0x10 for index.
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        if (dirty and 0x93 != 0x92 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // Throws IndexOutOfBoundsException unless index lies in 0 until items.size, so items
            // must match the item count the list was given.
            val clip = items[index]
            composer.startReplaceGroup(-262823182)
            // Example: 3 pinned clips with a limit of 3 gives true, and 2 with a limit of 3 gives
            // false; the result goes to ClipRow as its third argument.
            val pinnedFull = pinned.value.size >= pinLimit.value
            composer.startReplaceGroup(268625870)
            // All four callbacks follow the same pattern. The code compares the callback's inputs
            // with the previous composition, and rebuilds and stores the callback only when an
            // input changed or the slot is still empty on first composition. Otherwise the stored
            // instance is reused, so ClipRow receives the same lambda object.
            val copyInvalid = composer.changedInstance(context) or
                    composer.changed(moveToTop) or composer.changedInstance(repo) or
                    composer.changed(copyFeedback) or
                    composer.changedInstance(scope) or
                    composer.changed(clip)
            var it = composer.rememberedValue()
            if (copyInvalid || it === Composer.Companion.Empty) {
                it = CopyClipAction(
                    clip,
                    context,
                    repo,
                    scope,
                    moveToTop,
                    copyFeedback,
                    snackbar
                )
                composer.updateRememberedValue(it)
            }
            val copyAction = it as (() -> Unit)
            composer.endReplaceGroup()
            composer.startReplaceGroup(268627601)
            // Only the clip is compared, so the detail action is rebuilt only when this row shows
            // a different clip.
            val detailInvalid = composer.changed(clip)
            it = composer.rememberedValue()
            if (detailInvalid || it === Composer.Companion.Empty) {
                it = ShowDetailAction(clip, detail)
                composer.updateRememberedValue(it)
            }
            val detailAction = it as (() -> Unit)
            composer.endReplaceGroup()
            composer.startReplaceGroup(268629716)
            val pinInvalid = composer.changedInstance(repo) or
                    composer.changed(clip) or
                    composer.changedInstance(context) or
                    composer.changedInstance(scope) or
                    // The key is the State holder pinLimit itself, not pinLimit.value.
                    composer.changed(pinLimit)
            it = composer.rememberedValue()
            if (pinInvalid || it === Composer.Companion.Empty) {
                it = PinClipAction(
                    repo,
                    clip,
                    context,
                    scope,
                    snackbar,
                    pinLimit
                )
                composer.updateRememberedValue(it)
            }
            val pinAction = it as (() -> Unit)
            composer.endReplaceGroup()
            composer.startReplaceGroup(268640469)
            val removeInvalid = composer.changedInstance(repo) or
                    // The remove action depends only on repo and clip, so other setting changes
                    // reuse the stored instance.
                    composer.changed(clip)
            it = composer.rememberedValue()
            if (removeInvalid || it === Composer.Companion.Empty) {
                it = DeleteClipAction(repo, clip)
                composer.updateRememberedValue(it)
            }
            val removeAction = it as (() -> Unit)
            composer.endReplaceGroup()
            // Reading density, showBadge and showSource through .value here subscribes this item
            // to those states, so changing any of them recomposes the row with the new values.
            ClipRow(
                clip,
                false,
                pinnedFull,
                density.value,
                showBadge.value,
                showSource.value,
                copyAction,
                detailAction,
                pinAction,
                removeAction,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // The group is left exactly as it was, which keeps the stored callbacks and the
            // previously emitted row.
            composer.skipToGroupEnd()
        }
    }
}
