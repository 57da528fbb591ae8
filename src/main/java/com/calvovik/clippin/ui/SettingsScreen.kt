/*
 * Builds the app's settings page as a set of tabs: SettingsScreen holds the chosen tab and shows
 * one tab composable inside a scrolling column. Most controls bind directly to a Prefs StateFlow
 * through PrefSwitch, PrefSlider or ChoiceRow. They read the flow with collectAsState and write
 * back with prefs.set, so each control shows the stored value. The sync tab works differently: its
 * repository settings are plain properties mirrored in local state, and its actions go to
 * SyncForegroundService.manager, which can be null, in which case peer changes go to the
 * repository directly. Some switches also start or stop services, or call QuickAccess.refresh,
 * after the preference is stored.
 */
package com.calvovik.clippin.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab as TabItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.calvovik.clippin.BuildConfig
import com.calvovik.clippin.data.AppTheme
import com.calvovik.clippin.data.BubbleBorder
import com.calvovik.clippin.data.BubbleColor
import com.calvovik.clippin.data.BubbleIcon
import com.calvovik.clippin.data.ClipRepository
import com.calvovik.clippin.data.Prefs
import com.calvovik.clippin.data.RowDensity
import com.calvovik.clippin.quick.ClipBubbleService
import com.calvovik.clippin.quick.QuickAccess
import com.calvovik.clippin.sync.PairingCode
import com.calvovik.clippin.sync.SyncForegroundService
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.roundToInt

/**
 * Hosts the page: a top bar whose back arrow calls onBack, the tab row, and the selected tab's
 * content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(repository: ClipRepository, prefs: Prefs, onBack: () -> Unit) {
    // The tab is held with remember, not a saveable state, so it lasts through recomposition only
    // while the screen stays in composition.
    var tab by remember { mutableStateOf(Tab.HISTORY) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The selected index is the enum's ordinal, and the tabs are created in Tab.entries
            // order, so the index and the highlighted tab always match.
            PrimaryScrollableTabRow(selectedTabIndex = tab.ordinal) {
                Tab.entries.forEach { t ->
                    TabItem(selected = t == tab, onClick = { tab = t }, text = { Text(t.label) })
                }
            }
            // A fresh scroll state per tab, so each tab opens at its top.
            val scroll = remember(tab) { ScrollState(0) }
            // verticalScroll comes before padding in the chain, so the vertical padding is part of
            // the scrolled content rather than a fixed margin.
            Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(vertical = 8.dp)) {
                // Only the chosen tab is composed, so state remembered inside another tab, such as
                // unsaved field text, is dropped when the user switches away.
                when (tab) {
                    Tab.HISTORY -> HistoryTab(repository, prefs)
                    Tab.CAPTURE -> CaptureTab(prefs)
                    Tab.APPEARANCE -> AppearanceTab(prefs)
                    Tab.SYNC -> SyncTab(repository, prefs)
                    Tab.ABOUT -> AboutTab(prefs)
                }
            }
        }
    }
}

/**
 * History limits and options; the history limit is collected here because it caps the
 * display-limit slider.
 */
@Composable
private fun HistoryTab(repository: ClipRepository, prefs: Prefs) {
    val context = LocalContext.current
    val historyLimit by prefs.historyLimit.collectAsState()

    PrefSlider(prefs, "History limit", prefs.historyLimit, 10..1000)
    // The display limit can't go above the current history limit: with the history limit at 200
    // this slider runs 5..200, and its top end moves as the history slider moves.
    PrefSlider(prefs, "Display limit", prefs.displayLimit, 5..historyLimit)
    // A range of three values gets a stop at each of 1, 2 and 3 (see SliderRow).
    PrefSlider(prefs, "Pin limit", prefs.pinLimit, 1..3)
    PrefSwitch(prefs, "Move to top on copy", prefs.moveToTopOnCopy)
    PrefSwitch(prefs, "Copy feedback", prefs.copyFeedback)
    PrefSwitch(prefs, "Confirm before clearing", prefs.confirmClear)
    // The pins are cleared in the repository first, so QuickAccess.refresh runs after they are
    // gone.
    ButtonRow("Clear pinned") {
        repository.clearPinned()
        QuickAccess.refresh(context)
    }
}

/**
 * Capture options, plus the accessibility service's on/off state, which this screen learns only by
 * asking isAccessibilityEnabled.
 */
@Composable
private fun CaptureTab(prefs: Prefs) {
    val context = LocalContext.current
    val maxLength by prefs.maxClipLength.collectAsState()

    // Re-read on resume: the service is switched on in system settings, outside the app.
    var accessibilityOn by remember { mutableStateOf(isAccessibilityEnabled(context)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets its own observer; the block must return a
    // DisposableEffectResult, and ObserverDisposable is that result for this observer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) accessibilityOn = isAccessibilityEnabled(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on the stored value, so a clamp or a reset shows in the field.
    var maxLengthText by remember(maxLength) { mutableStateOf(maxLength.toString()) }

    LabelRow("Accessibility service", if (accessibilityOn) "On" else "Off")
    ButtonRow("Open accessibility settings") {
        // NEW_TASK is added because startActivity runs on the composition's context, which need
        // not be an Activity.
        context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    PrefSwitch(prefs, "Ignore duplicates", prefs.ignoreDuplicates)
    PrefSwitch(prefs, "Trim whitespace", prefs.trimWhitespace)
    PrefSwitch(prefs, "Skip short clips", prefs.skipShortClips)
    // The field shows only the digits typed, and a value is stored only when they parse: "12a3"
    // shows and stores 123, an emptied field keeps the old limit, and 99999999999 is too big for
    // an Int, so the field shows it but nothing is stored.
    OutlinedTextField(
        value = maxLengthText,
        onValueChange = { raw ->
            val digits = raw.filter { it.isDigit() }
            maxLengthText = digits
            digits.toIntOrNull()?.let { prefs.set(prefs.maxClipLength, it) }
        },
        label = { Text("Max clip length (0 = no limit)") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
    )
    // The refresh sees the new setting, because PrefSwitch stores the value before calling after.
    PrefSwitch(prefs, "Quick-access notification", prefs.quickAccessNotification) { QuickAccess.refresh(context) }
    // Turning this on stores true even when ClipBubbleService.isAllowed is false; in that case
    // only requestPermission is called and the service is not started here.
    PrefSwitch(prefs, "Paste bubble", prefs.bubbleEnabled) { on ->
        when {
            !on -> ClipBubbleService.stop(context)
            !ClipBubbleService.isAllowed(context) -> ClipBubbleService.requestPermission(context)
            else -> ClipBubbleService.start(context)
        }
    }
    PrefSwitch(prefs, "Paste directly", prefs.pasteDirectly)
    PrefSwitch(prefs, "Bubble only when typing", prefs.bubbleOnlyWhenTyping)
}

/**
 * Each ChoiceRow is given the collected current value so the matching chip shows as selected, and
 * a tap writes the chosen option to prefs.
 */
@Composable
private fun AppearanceTab(prefs: Prefs) {
    val theme by prefs.theme.collectAsState()
    val density by prefs.density.collectAsState()
    val icon by prefs.bubbleIcon.collectAsState()
    val color by prefs.bubbleColor.collectAsState()
    val border by prefs.bubbleBorder.collectAsState()

    ChoiceRow("Theme", AppTheme.entries, theme, { it.label }) { prefs.set(prefs.theme, it) }
    ChoiceRow("Row density", RowDensity.entries, density, { it.label }) { prefs.set(prefs.density, it) }
    PrefSwitch(prefs, "Line badge", prefs.showLineBadge)
    PrefSwitch(prefs, "Source app", prefs.showSourceApp)
    ChoiceRow("Bubble icon", BubbleIcon.entries, icon, { "${it.glyph} ${it.label}" }) {
        prefs.set(prefs.bubbleIcon, it)
    }
    // The swatch parses the option's hex string with Android's Color.parseColor into an ARGB int,
    // then wraps that int as a Compose Color.
    ChoiceRow(
        "Bubble colour", BubbleColor.entries, color, { it.label },
        leading = { c ->
            Box(Modifier.size(14.dp).background(Color(android.graphics.Color.parseColor(c.hex)), CircleShape))
        },
    ) { prefs.set(prefs.bubbleColor, it) }
    ChoiceRow("Bubble border", BubbleBorder.entries, border, { it.label }) { prefs.set(prefs.bubbleBorder, it) }
    PrefSlider(prefs, "Bubble size", prefs.bubbleSize, 32..80)
    PrefSlider(prefs, "Bubble opacity", prefs.bubbleOpacity, 0..100)
    PrefSlider(prefs, "Icon opacity", prefs.bubbleIconOpacity, 20..100)
    // 0..8 spans 8, so this slider gets 7 steps and stops at every integer from 0 to 8; the wider
    // ranges above have no ticks and round freely.
    PrefSlider(prefs, "Border width", prefs.bubbleBorderWidth, 0..8)
    PrefSlider(prefs, "Corner", prefs.bubbleCorner, 0..50)
}

/**
 * Sync state comes from the repository's flows, while pairing, relay links and peer changes go
 * through the sync manager when one exists.
 */
@Composable
private fun SyncTab(repository: ClipRepository, prefs: Prefs) {
    val context = LocalContext.current
    val peers by repository.peers.collectAsState()
    val connected by repository.connectedPeerIds.collectAsState()
    val relayConnected by repository.relayConnectedPeerIds.collectAsState()
    val discovered by repository.discoveredDevices.collectAsState()
    val lastEvent by repository.lastEvent.collectAsState()

    // These repository settings are plain properties, so the screen keeps its own copies.
    var syncOn by remember { mutableStateOf(repository.syncEnabled) }
    var relayOn by remember { mutableStateOf(repository.relayEnabled) }
    var deviceName by remember { mutableStateOf(repository.deviceName) }
    var relayUrl by remember { mutableStateOf(repository.relayUrl) }
    var codeInput by remember { mutableStateOf("") }
    var newCode by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    // The repository setting is written before the foreground service is started or stopped, and
    // the local copy is updated so the switch moves.
    SwitchRow("Sync", syncOn) { on ->
        repository.syncEnabled = on
        syncOn = on
        if (on) SyncForegroundService.start(context) else SyncForegroundService.stop(context)
    }
    // Every keystroke is written to repository.deviceName, not just the finished name.
    TextFieldRow("This device's name", deviceName) {
        deviceName = it
        repository.deviceName = it
    }
    PrefSwitch(prefs, "Send clips", prefs.syncSend)
    PrefSwitch(prefs, "Receive clips", prefs.syncReceive)
    PrefSwitch(prefs, "Notify on remote clip", prefs.notifyOnRemoteClip)

    Header("Pairing")
    TextFieldRow("Pairing code", codeInput) { codeInput = it }
    Row(Modifier.padding(horizontal = 8.dp)) {
        // Checks run in order: the normalized code must have PairingCode.LENGTH characters, then a
        // manager must exist. Only then is the message cleared and pairing begun, and also over
        // the relay when the repository has the relay on.
        TextButton(onClick = {
            val code = PairingCode.normalize(codeInput)
            val manager = SyncForegroundService.manager
            when {
                code.length != PairingCode.LENGTH -> message = "Enter the 9-character code"
                manager == null -> message = "Turn sync on first"
                else -> {
                    message = null
                    manager.beginPairing(code)
                    if (repository.relayEnabled) manager.beginPairingViaRelay(code)
                }
            }
        }) { Text("Pair") }
        if (relayOn) {
            // Makes a fresh code, shows its formatted form, and starts relay pairing with the
            // unformatted code. The formatted code is shown even when there is no manager, next to
            // the "Turn sync on first" message.
            TextButton(onClick = {
                val code = PairingCode.generate()
                newCode = PairingCode.format(code)
                val manager = SyncForegroundService.manager
                message = if (manager == null) "Turn sync on first" else null
                manager?.beginPairingViaRelay(code)
            }) { Text("New code") }
        }
    }
    // Both the button and the shown code depend on relayOn. Turning the relay off hides a code
    // already made, and turning it back on shows it again, since newCode stays set.
    newCode?.let { if (relayOn) LabelRow("Code for the other device", it) }
    message?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }

    // startRelayLinks is called after the new setting is stored, on every toggle, whether on or
    // off; with no manager, nothing is called.
    SwitchRow("Internet relay", relayOn) { on ->
        repository.relayEnabled = on
        relayOn = on
        SyncForegroundService.manager?.startRelayLinks()
    }
    // As with the device name, each keystroke is stored and restarts the relay links.
    TextFieldRow("Relay URL", relayUrl) {
        relayUrl = it
        repository.relayUrl = it
        SyncForegroundService.manager?.startRelayLinks()
    }

    Header("Paired devices")
    if (peers.isEmpty()) Text("None", Modifier.padding(horizontal = 16.dp))
    peers.forEach { peer ->
        val isConnected = peer.id in connected || peer.id in relayConnected
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 2.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(peer.name)
                // Joins the platform and "Connected" with a middle dot. A peer with no platform
                // that isn't connected gets no second line, and one with both shows "<platform> ·
                // Connected".
                val meta = listOfNotNull(peer.platform, if (isConnected) "Connected" else null).joinToString(" · ")
                if (meta.isNotEmpty()) Text(meta, style = MaterialTheme.typography.bodySmall)
            }
            // With a manager the change goes through it; with no manager the elvis falls through
            // to changing the repository directly.
            Switch(checked = peer.enabled, onCheckedChange = { on ->
                SyncForegroundService.manager?.setEnabled(peer.id, on) ?: repository.setPeerEnabled(peer.id, on)
            })
            // Same manager-or-repository choice as the switch: unpair through the manager,
            // otherwise remove the peer from the repository.
            TextButton(onClick = {
                SyncForegroundService.manager?.unpair(peer.id) ?: repository.removePeer(peer.id)
            }) { Text("Remove") }
        }
    }

    Header("Devices found")
    // One discovered device per line, or "None found" when the list is empty.
    Text(discovered.joinToString("\n").ifEmpty { "None found" }, Modifier.padding(horizontal = 16.dp))

    Header("Last sync event")
    Text(lastEvent ?: "None", Modifier.padding(horizontal = 16.dp))
}

/**
 * Version and build time from BuildConfig, and a button that resets preferences.
 */
@Composable
private fun AboutTab(prefs: Prefs) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("ClipPin", style = MaterialTheme.typography.titleLarge)
        Text("Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        Text("Built ${BuildConfig.BUILD_TIME}")
    }
    ButtonRow("Reset settings") { prefs.resetToDefaults() }
}

@Composable
private fun Header(title: String) = Text(
    title,
    Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
    color = MaterialTheme.colorScheme.primary,
    style = MaterialTheme.typography.labelLarge,
)

/**
 * The label takes all remaining width, which pushes the value to the right edge.
 */
@Composable
private fun LabelRow(label: String, value: String) =
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(label, Modifier.weight(1f))
        Text(value)
    }

@Composable
private fun ButtonRow(label: String, onClick: () -> Unit) =
    TextButton(onClick = onClick, modifier = Modifier.padding(horizontal = 8.dp)) { Text(label) }

/**
 * Stateless row: the switch shows checked and reports flips to onChange, so the caller must update
 * checked or the switch snaps back.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) = Row(
    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Text(label, Modifier.weight(1f))
    Switch(checked = checked, onCheckedChange = onChange)
}

/**
 * Stores the new value first, then calls after with it, so after can rely on the preference
 * already being set.
 */
@Composable
private fun PrefSwitch(prefs: Prefs, label: String, flow: StateFlow<Boolean>, after: (Boolean) -> Unit = {}) {
    val checked by flow.collectAsState()
    SwitchRow(label, checked) { prefs.set(flow, it); after(it) }
}

/**
 * Binds an Int preference to a SliderRow, showing the collected value and storing each change.
 */
@Composable
private fun PrefSlider(prefs: Prefs, label: String, flow: StateFlow<Int>, range: IntRange) {
    val value by flow.collectAsState()
    SliderRow(label, value, range) { prefs.set(flow, it) }
}

@Composable
private fun SliderRow(label: String, value: Int, range: IntRange, onChange: (Int) -> Unit) =
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp)) {
        // The current integer value is shown at the right of the label.
        Row { Text(label, Modifier.weight(1f)); Text("$value") }
        val span = range.last - range.first
        // Drag positions are rounded to the nearest integer and reported only when that differs
        // from the current value: moving from 40 to 40.4 writes nothing, while 40.6 writes 41.
        Slider(
            value = value.toFloat(),
            onValueChange = { v -> v.roundToInt().let { if (it != value) onChange(it) } },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            // Ticks only for short ranges.
            steps = if (span in 1..20) span - 1 else 0,
        )
    }

/**
 * Controlled field: it shows value, so onChange must pass the new text back, or typing has no
 * visible effect.
 */
@Composable
private fun TextFieldRow(label: String, value: String, onChange: (String) -> Unit) = OutlinedTextField(
    value = value,
    onValueChange = onChange,
    label = { Text(label) },
    singleLine = true,
    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
)

/**
 * A chip is selected when its option equals selected. When leading is given, it is wrapped per
 * option as the chip's icon; without it, leadingIcon is null and the chips have no icon.
 */
@Composable
private fun <T> ChoiceRow(
    label: String, options: List<T>, selected: T, optionLabel: (T) -> String,
    leading: (@Composable (T) -> Unit)? = null, onSelect: (T) -> Unit,
) = Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
    Text(label)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onSelect(option) },
                label = { Text(optionLabel(option)) },
                leadingIcon = leading?.let { { it(option) } },
            )
        }
    }
}
