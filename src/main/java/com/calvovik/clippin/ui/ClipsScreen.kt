/*
 * Drives the clip list screen. ClipsScreen turns repository flows and preference flows into
 * Compose State, keeps its own UI state (search query, pin drag, measured row heights, open
 * dialogs) and passes all of it to ClipsScreenBody for the list. ClipRow draws one clip and routes
 * input either to plain tap and long-press or, for reorderable rows, to holdToReorder. While a row
 * is held, pinShift turns a PinDrag into each row's vertical offset using the heights that ClipRow
 * reports. copyClip and the clear and detail dialogs act on the repository; the dialogs open and
 * close through the confirmClear and detail states.
 */
package com.calvovik.clippin.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.calvovik.clippin.capture.ClipAccessibilityService
import com.calvovik.clippin.data.Clip
import com.calvovik.clippin.data.ClipRepository
import com.calvovik.clippin.data.Prefs
import com.calvovik.clippin.data.RowDensity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClipsScreen(repo: ClipRepository, prefs: Prefs, onOpenSettings: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // Kept as State objects rather than delegated values, so they can be passed down as they are
    // and their .value reads can serve as remember keys further down.
    val pinned = repo.pinned.collectAsState()
    val history = repo.history.collectAsState()
    // Peers shown in the top bar status line.
    val connected by repo.connectedPeerIds.collectAsState()
    val relayConnected by repo.relayConnectedPeerIds.collectAsState()
    val pinLimit = prefs.pinLimit.collectAsState()
    val displayLimit = prefs.displayLimit.collectAsState()
    val density = prefs.density.collectAsState()
    val showLineBadge = prefs.showLineBadge.collectAsState()
    val showSourceApp = prefs.showSourceApp.collectAsState()
    val copyFeedback = prefs.copyFeedback.collectAsState()
    val moveToTopOnCopy = prefs.moveToTopOnCopy.collectAsState()
    val askBeforeClear by prefs.confirmClear.collectAsState()

    val query = remember { mutableStateOf("") }
    // Hold-to-reorder state for the Pinned list; null drag = nothing in flight.
    val pinDrag = remember { mutableStateOf<PinDrag?>(null) }
    // Measured row heights of the Pinned rows, keyed by clip id.
    val rowHeights = remember { mutableStateMapOf<String, Float>() }
    // Computed once on first composition. The ON_RESUME observer below refreshes it, so the flag
    // is updated when the user comes back from system settings.
    val accessibilityEnabled = remember { mutableStateOf(isAccessibilityEnabled(context)) }
    val confirmClear = remember { mutableStateOf(false) }
    // Clip whose details dialog is open, or null.
    val detail = remember { mutableStateOf<Clip?>(null) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner gets a fresh observer and the old registration is
    // disposed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                accessibilityEnabled.value = isAccessibilityEnabled(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // DisposableEffect's block must end with a DisposableEffectResult, and ObserverDisposable
        // is returned in that position.
        ObserverDisposable(lifecycleOwner, observer)
    }

    // pinned.value is only a key here; the list comes from repo.visiblePinned. A change to the
    // pinned list or to the query recomputes it.
    val visiblePinned = remember(pinned.value, query.value) { repo.visiblePinned(query.value) }
    // displayLimit is a key but is not passed in. A new limit only forces repo.visibleHistory to
    // run again.
    val visibleHistory = remember(history.value, query.value, displayLimit.value) { repo.visibleHistory(query.value) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Clips")
                        Text(
                            statusLine(connected.size, relayConnected.size, history.value.size),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                },
                actions = {
                    TextButton(onClick = onOpenSettings) { Text("Settings") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) {
        // ClipsScreenBody returns a function, which is called straight away with the Scaffold's
        // content padding, `it`.
        ClipsScreenBody(
            visiblePinned, history, displayLimit, visibleHistory, pinned, pinLimit, density,
            showLineBadge, showSourceApp, context, moveToTopOnCopy, repo, copyFeedback, scope, query,
            accessibilityEnabled, pinDrag, rowHeights, snackbar, detail, confirmClear,
        )(it)
    }

    // With confirmation turned off in settings, the footer clears at once.
    if (confirmClear.value && !askBeforeClear) {
        // The LaunchedEffect runs once while this branch is in composition. Setting confirmClear
        // back to false removes the branch, so the next clear request enters it again and launches
        // afresh.
        LaunchedEffect(Unit) { repo.clearHistory(); confirmClear.value = false }
    } else if (confirmClear.value) {
        // Every exit path (Clear, Cancel, outside dismiss) resets confirmClear, which removes the
        // dialog.
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            confirmButton = { TextButton(onClick = { repo.clearHistory(); confirmClear.value = false }) { Text("Clear") } },
            dismissButton = { TextButton(onClick = { confirmClear.value = false }) { Text("Cancel") } },
            title = { Text("Clear recent clips?") },
            text = { Text("${history.value.size} recent clips will be removed. Your ${pinned.value.size} pinned clip${if (pinned.value.size == 1) "" else "s"} will be kept.") },
        )
    }

    // The dialog shows while detail holds a clip. Each action sets detail to null to close it.
    detail.value?.let { clip ->
        AlertDialog(
            onDismissRequest = { detail.value = null },
            confirmButton = {
                TextButton(onClick = {
                    copyClip(context, repo, scope, moveToTopOnCopy, copyFeedback, snackbar, clip)
                    detail.value = null
                }) { Text("Copy") }
            },
            dismissButton = {
                Row {
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                    // Activity. The chooser lets the user pick the target app for the plain-text
                    // share.
                    TextButton(onClick = {
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, clip.text)
                        }
                        context.startActivity(
                            Intent.createChooser(send, "Share clip").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                        detail.value = null
                    }) { Text("Share") }
                    // Removes the clip from the repository, then closes the dialog.
                    TextButton(onClick = {
                        repo.delete(clip)
                        detail.value = null
                    }) { Text("Delete") }
                }
            },
            title = { Text(clip.origin?.let { "From $it" } ?: "Clip") },
            text = {
                Column(Modifier.heightIn(max = 360.dp)) {
                    // The surrounding Column caps the body at 360 dp tall.
                    Text(clip.text, style = MaterialTheme.typography.bodyMedium)
                }
            },
        )
    }
}

/**
 * Sums LAN and relay peers. For example, (1, 2, 5) gives "5 clips · 3 devices connected", (1, 0,
 * 0) gives "0 clips · 1 device connected", and (0, 0, 5) gives "5 clips stored".
 */
internal fun statusLine(lanPeers: Int, relayPeers: Int, clips: Int): String {
    val peers = lanPeers + relayPeers
    return if (peers > 0) "$clips clips · $peers device${if (peers == 1) "" else "s"} connected"
    else "$clips clips stored"
}

@Composable
internal fun SectionHeader(title: String, trailing: String?) = Row(
    Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
) {
    // weight(1f) takes all the free width, which pushes the optional trailing text to the right
    // edge.
    Text(
        title, modifier = Modifier.weight(1f),
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
    )
    if (trailing != null)
        Text(trailing, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
}

@Composable
internal fun ClipRow(
    clip: Clip, isPinned: Boolean, pinFull: Boolean, density: RowDensity,
    showLineBadge: Boolean, showSourceApp: Boolean,
    onClick: () -> Unit, onLongClick: () -> Unit, onPin: () -> Unit, onDelete: () -> Unit,
    reorderable: Boolean = false,
    index: Int = 0,
    shift: Float = 0f,
    dragging: Boolean = false,
    onSizeMeasured: (Float) -> Unit = {},
    onMove: (pinIndex: Int, fingerFromTouch: Float) -> Unit = { _, _ -> },
    onFinish: (pinIndex: Int, moved: Boolean) -> Unit = { _, _ -> },
    onCancel: () -> Unit = {},
) {
    // Trimming first means leading and trailing newlines are not counted. For example, "a\nb\n"
    // trims to "a\nb", giving 1 and the badge "+1 lines". Single-line text gives 0, so no badge
    // appears.
    val lines = remember(clip.text) {
        clip.text.trim().count { it == '\n' }
    }
    // shadowElevation expects pixels, so 8 dp is converted with the current screen density.
    val elev = with(LocalDensity.current) { 8.dp.toPx() }

    // Called even when reorderable is false, because holdToReorder calls rememberUpdatedState.
    // Calling it every time keeps this composable's remember sequence the same whatever
    // reorderable is.
    val reorderModifier = Modifier.holdToReorder(
        enabled = reorderable,
        index = index,
        onTap = onClick,
        onMove = onMove,
        onFinish = onFinish,
        onCancel = onCancel,
    )
    // Reorderable rows get taps only through holdToReorder, whose hold starts a drag, so
    // onLongClick is never used for them.
    val tapModifier = if (reorderable)
        reorderModifier
    else
        Modifier.combinedClickable(onLongClick = onLongClick, onClick = onClick)

    // zIndex 1 while dragging draws the lifted row above its neighbours, which may slide under it.
    Box(
        Modifier
            .fillMaxWidth()
            .zIndex(if (dragging) 1f else 0f)
            // Captures this row's laid-out height for the reorder offset math.
            .onSizeChanged { onSizeMeasured(it.height.toFloat()) }
            .then(tapModifier),
    ) {
        // The translation/elevation is a layer transform (not a layout offset),
        // so only the drawn row moves; its shadow makes the dragged row read as lifted.
        Row(
            Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    // shift is the pixel shift from pinShift. Being a layer transform, it does not
                    // change the size reported by onSizeChanged.
                    translationY = shift
                    // The shadow is set only while dragging. Other rows keep their default
                    // elevation.
                    if (dragging) shadowElevation = elev
                }
                .background(
                    if (dragging) MaterialTheme.colorScheme.surfaceColorAtElevation(8.dp)
                    else Color.Transparent,
                )
                .padding(horizontal = 16.dp, vertical = density.verticalPadding.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Draws a small primary-colored dot in front of pinned clips.
            if (isPinned)
                Box(
                    Modifier
                        .padding(end = 10.dp)
                        .size(6.dp)
                        .background(MaterialTheme.colorScheme.primary, CircleShape),
                )

            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                // Shows the first line of the trimmed text. Empty text yields "" rather than null.
                val firstLine = clip.text.trim().lineSequence().firstOrNull().orEmpty()
                Text(firstLine, fontSize = density.fontSize.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // For example, with origin "Notes", 2 extra lines and both settings on, meta
                // becomes "Notes · +2 lines". With nothing to add, meta is empty and the second
                // Text is skipped.
                val parts = buildList {
                    if (showSourceApp && clip.origin != null) add(clip.origin)
                    if (showLineBadge && lines > 0) add("+$lines lines")
                }
                val meta = parts.joinToString(" · ")
                if (meta.isNotEmpty())
                    Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
            }

            // Stays enabled for pinned rows so they can always be unpinned. Unpinned rows are
            // disabled and dimmed to alpha 0.4 once pinFull is true.
            IconButton(onClick = onPin, enabled = isPinned || !pinFull) {
                Icon(
                    if (isPinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                    if (isPinned) "Unpin" else "Pin",
                    tint = if (isPinned) MaterialTheme.colorScheme.primary
                    else if (pinFull) MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Calls onDelete directly; this row shows no confirmation.
            IconButton(onClick = onDelete) { Text("×") }
        }
    }
}

/** Translation (in px) row `index` should carry while a Pinned move is active.
 *  The dragged row is translated by the finger; every other row shifts by −h or
 *  +h based on the target/origin indices. Identity when nothing is being dragged. */
internal fun pinShift(index: Int, drag: PinDrag?, rowHeight: Float): Float {
    // For example, with origin 1, target 3 and rowHeight 48: row 1 returns drag.translation, rows
    // 2 and 3 return −48, and rows 0 and 4 return 0. With origin 3 and target 1, rows 1 and 2
    // return +48.
    if (drag == null) return 0f
    if (index == drag.origin) return drag.translation
    // A height of 0 means the row height is not known yet, so the other rows stay in place rather
    // than jump by zero-sized slots.
    if (rowHeight == 0f) return 0f
    // target > origin: rows in (origin, target] slide up one slot.
    if (drag.target > drag.origin && index > drag.origin && index <= drag.target) return -rowHeight
    // target < origin: rows in [target, origin) slide down one slot.
    if (drag.target < drag.origin && index < drag.origin && index >= drag.target) return rowHeight
    return 0f
}

// Hold (long-press) to grab a Pinned row, then drag while held. Releasing before
// the hold fires is a tap; moving beyond touch slop first lets the list scroll.
// When the gesture is cancelled mid-way, onCancel is reported.
@Composable
private fun Modifier.holdToReorder(
    enabled: Boolean,
    index: Int,
    onTap: () -> Unit,
    onMove: (pinIndex: Int, fingerFromTouch: Float) -> Unit,
    onFinish: (pinIndex: Int, moved: Boolean) -> Unit,
    onCancel: () -> Unit,
): Modifier {
    // pointerInput(Unit) starts its coroutine once and does not restart it on recomposition. These
    // states let that long-lived loop read the latest index and callbacks.
    val indexState = rememberUpdatedState(index)
    val tapState = rememberUpdatedState(onTap)
    val moveState = rememberUpdatedState(onMove)
    val finishState = rememberUpdatedState(onFinish)
    val cancelState = rememberUpdatedState(onCancel)
    // The early return comes after the rememberUpdatedState calls, so the number of remembered
    // slots is the same whether enabled is true or false.
    if (!enabled) return this
    // The key is Unit, so the block does not restart when index or the callbacks change; the State
    // holders above carry those changes.
    return pointerInput(Unit) {
        val touchSlop = viewConfiguration.touchSlop
        val longPressMs = viewConfiguration.longPressTimeoutMillis
        // Any CancellationException escaping the gesture loop is reported as onCancel. This
        // includes cancellation of the pointerInput coroutine itself, as when the row leaves
        // composition.
        try {
            awaitEachGesture {
                detectHoldToReorder(longPressMs, indexState, moveState, touchSlop, finishState, tapState)
            }
        } catch (e: CancellationException) {
            cancelState.value()
            // Rethrowing lets the coroutine finish cancelling normally instead of treating the
            // cancellation as handled.
            throw e
        }
    }
}

fun isAccessibilityEnabled(context: Context): Boolean {
    // The setting is a list of enabled service component names and can be null, which becomes "".
    // The check is a substring match on the service's class name.
    val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
    return enabled.contains(ClipAccessibilityService::class.java.name)
}

// Write a clip to the clipboard, optionally move it to the top (when
// moveToTopOnCopy), and optionally show a brief "Copied — paste anywhere with a
// long press" snackbar (when copyFeedback).
internal fun copyClip(
    context: Context,
    repo: ClipRepository,
    scope: CoroutineScope,
    moveToTopOnCopy: State<Boolean>,
    copyFeedback: State<Boolean>,
    snackbar: SnackbarHostState,
    clip: Clip,
) {
    // The clipboard write runs synchronously on the caller's thread, before the optional promote
    // and snackbar.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("ClipPin", clip.text))
    // Promotion happens only when the moveToTopOnCopy preference is on at the moment of the copy.
    if (moveToTopOnCopy.value) repo.promote(clip)
    if (copyFeedback.value) {
        // showSnackbar suspends until the snackbar is dismissed, so it is launched in the screen's
        // scope instead of blocking the click handler.
        scope.launch {
            snackbar.showSnackbar("Copied — paste anywhere with a long press")
        }
    }
}
