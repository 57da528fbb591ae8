/*
 * Builds the clips screen body from state that its caller owns. The screen shows a search field
 * bound to a shared query, a warning card while capture is off, a pinned section whose rows can be
 * dragged to reorder, and a lazy history list. The class keeps no state of its own: the query, the
 * drag, the row heights, the detail and the confirm-clear flags are all passed in, so reading them
 * here triggers recomposition when they change. A pin drag moves through onMove, which records a
 * PinDrag with a computed target, and then through onFinish. onFinish clears that record and
 * either opens the detail or asks the repository to move the pin.
 */
package com.calvovik.clippin.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calvovik.clippin.data.Clip
import com.calvovik.clippin.data.ClipRepository
import com.calvovik.clippin.data.RowDensity
import com.calvovik.clippin.quick.QuickAccess
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

// Content slot of the ClipsScreen scaffold: search field, accessibility notice,
// the pinned group with drag-to-reorder, and the history list.
internal class ClipsScreenBody(
    private val visiblePinned: List<Clip>,
    private val history: State<List<Clip>>,
    private val displayLimit: State<Int>,
    private val visibleHistory: List<Clip>,
    private val pinned: State<List<Clip>>,
    private val pinLimit: State<Int>,
    private val density: State<RowDensity>,
    private val showBadge: State<Boolean>,
    private val showSource: State<Boolean>,
    private val context: Context,
    private val moveToTop: State<Boolean>,
    private val repo: ClipRepository,
    private val copyFeedback: State<Boolean>,
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val accessibilityOn: MutableState<Boolean>,
    private val pinDrag: MutableState<PinDrag?>,
    private val rowHeights: SnapshotStateMap<String, Float>,
    private val snackbar: SnackbarHostState,
    private val detail: MutableState<Clip?>,
    private val confirmClear: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Every keystroke goes straight into the shared query, which the clear button, the
            // list header and the empty message also read.
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = {
                    ClipsSearchPlaceholder(history)
                },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = { ClipsQueryClearButton(query) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            )

            // The card's visibility depends only on this flag, so whatever checks the service
            // status must update accessibilityOn for the card to go away.
            if (!accessibilityOn.value) {
                Card(
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                ) { ClipsAccessibilityNotice(context) }
            }

            // With no visible pinned clips, the whole block is skipped, including its header and
            // divider.
            if (visiblePinned.isNotEmpty()) {
                Column(Modifier.fillMaxWidth()) {
                    // The count uses the full pinned list, not the filtered one: with 5 pinned, a
                    // limit of 10 and a query that matches 2, the header reads 5/10 while 2 rows
                    // show.
                    SectionHeader("PINNED", "${pinned.value.size}/${pinLimit.value}")
                    // pinDrag is read for each row, so all rows see the same drag and shift by the
                    // dragged row's measured height, or by 0 before that row has been measured.
                    visiblePinned.forEachIndexed { i, clip ->
                        val drag = pinDrag.value
                        // Rows offer reordering only while the query is blank and more than one
                        // row is shown. In onMove, the target is the origin plus the drag distance
                        // in row heights, rounded and then clamped to the pinned list. With a 60px
                        // row at origin 1, a drag of 100 rounds 1.67 to 2, giving a target of 3. A
                        // drag of -200 gives -3, which is clamped to 0. A missing height, or one
                        // below 1, is treated as 1 so the division cannot be by zero.
                        ClipRow(
                            clip = clip,
                            isPinned = true,
                            pinFull = false,
                            density = density.value,
                            showLineBadge = showBadge.value,
                            showSourceApp = showSource.value,
                            onClick = {
                                copyClip(context, repo, scope, moveToTop, copyFeedback, snackbar, clip)
                            },
                            onLongClick = { detail.value = clip },
                            onPin = {
                                repo.unpin(clip)
                                QuickAccess.refresh(context)
                            },
                            onDelete = { repo.delete(clip) },
                            reorderable = query.value.isBlank() && visiblePinned.size > 1,
                            index = i,
                            shift = pinShift(i, drag, drag?.let { rowHeights[it.id] } ?: 0f),
                            dragging = drag?.id == clip.id,
                            onSizeMeasured = { h -> rowHeights[clip.id] = h },
                            onMove = { origin, totalY ->
                                val h = rowHeights[clip.id] ?: 1f
                                val t = (origin + (totalY / h.coerceAtLeast(1f)).roundToInt())
                                    .coerceIn(0, pinned.value.lastIndex)
                                pinDrag.value = PinDrag(clip.id, origin, totalY, t)
                            },
                            // `true` commits a reorder, `false` means the gesture
                            // was a tap and opens the card.
                            onFinish = { origin, commit ->
                                val d = pinDrag.value
                                pinDrag.value = null
                                if (!commit) {
                                    // A tap opens the detail card, and because pinDrag was already
                                    // cleared above, no row is left shifted.
                                    detail.value = clip
                                } else if (d != null && d.id == clip.id &&
                                    d.origin == origin && d.origin != d.target
                                ) {
                                    // This branch runs only when the recorded drag belongs to this
                                    // clip, began at the same origin and actually changes
                                    // position, so a stale record or a drop back at the origin
                                    // changes nothing.
                                    repo.movePinned(d.origin, d.target)
                                    // Quick access is refreshed after any change to pin order,
                                    // just as it is after an unpin.
                                    QuickAccess.refresh(context)
                                }
                            },
                            onCancel = { pinDrag.value = null },
                        )
                    }
                    HorizontalDivider(Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
                }
            }

            // Items come in a fixed order: the header, an optional empty message, the history
            // rows, an optional footer and a spacer.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                item { ClipsListHeader(query, history, displayLimit) }

                if (visibleHistory.isEmpty()) {
                    item { EmptyClipsMessage(query) }
                }

                // Rows are keyed by clip id, so a row keeps its state when clips above it are
                // added or removed; the key lambda casts each list element to Clip.
                items(
                    visibleHistory.size,
                    ItemKeyLambda({ (it as Clip).id }, visibleHistory),
                    ItemContentTypeLambda(DefaultContentType, visibleHistory),
                ) {
                    // ClipItemContent returns the row content, which is then invoked with this
                    // item scope and the row index.
                    ClipItemContent(
                        visibleHistory, context, moveToTop, repo, copyFeedback, scope, pinLimit, pinned,
                        density, showBadge, showSource, snackbar, detail,
                    )(this, it)
                }

                // The footer follows the full history, not the filtered one, so a query that
                // matches nothing still shows the footer beneath the empty message.
                if (history.value.isNotEmpty()) {
                    item { HistoryFooter(confirmClear) }
                }

                item { ClipsScreenBottomSpacer() }
            }
        }
    }

}

/**
 * The count covers the whole history, whatever the current query.
 */
@Composable
internal fun ClipsSearchPlaceholder(history: State<List<Clip>>) {
    Text("Search ${history.value.size} clips")
}

/**
 * The button appears only while the query has text, and tapping it empties the query.
 */
@Composable
internal fun ClipsQueryClearButton(query: MutableState<String>) {
    if (query.value.isNotEmpty()) {
        IconButton(onClick = { query.value = "" }) { Icon(Icons.Default.Clear, contentDescription = "Clear search") }
    }
}

/**
 * The new-task flag lets the settings screen start even when the context is not an Activity.
 */
@Composable
internal fun ClipsAccessibilityNotice(context: Context) {
    Column(Modifier.padding(12.dp)) {
        Text("Capture needs the ClipPin accessibility service, which is off.")
        TextButton(onClick = {
            context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }) { Text("Open accessibility settings") }
    }
}

/**
 * This adds 24dp after the last item, on top of the list's own 24dp bottom content padding.
 */
@Composable
internal fun ClipsScreenBottomSpacer() {
    Spacer(Modifier.height(24.dp))
}

/**
 * Only the label text is emitted here; the caller supplies the button and its click action.
 */
@Composable
internal fun clearButtonLabel() {
    Text("Clear recent")
}
