/*
 * Drives each settings tab through Compose UI tests on Robolectric, finding controls by their row
 * labels. It checks that Prefs, ClipRepository, stored SharedPreferences, started activities and
 * services, and the sync manager follow the UI. The helpers build on one another: tap scrolls to a
 * text and clicks it, open goes to Settings and then a tab, and at finds the control beside a
 * label, which flip and slide both use. flip asserts right away that each click inverted the row's
 * StateFlow. started and stopped each consume the next entry of Robolectric's service queues.
 */
package com.calvovik.clippin.ui

import android.app.NotificationManager
import android.provider.Settings
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import com.calvovik.clippin.AppTest
import com.calvovik.clippin.BuildConfig
import com.calvovik.clippin.data.*
import com.calvovik.clippin.quick.ClipBubbleService
import com.calvovik.clippin.runApp
import com.calvovik.clippin.sync.SyncForegroundService
import com.calvovik.clippin.sync.SyncManager
import kotlinx.coroutines.flow.StateFlow
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = Prefs.get(app)
    private val repo get() = ClipRepository.get(app)

    /**
     * Index i picks among nodes that share a label, such as the second Light on the appearance
     * tab.
     */
    private fun ComposeUiTest.tap(text: String, i: Int = 0) =
        onAllNodesWithText(text)[i].performScrollTo().performClick()

    private fun ComposeUiTest.open(tab: String) {
        onNodeWithText("Settings").performClick()
        tap(tab)
    }

    private fun ComposeUiTest.at(label: String, m: SemanticsMatcher = isToggleable()): SemanticsNodeInteraction {
        // Takes the top of the last node carrying the label, then the first node matching m whose
        // vertical middle lies below that top. For a label at y 100 with toggles centred at 60 and
        // 130, it picks the one at 130. This relies on matching nodes coming in screen order.
        val top = onAllNodesWithText(label).onLast().performScrollTo().fetchSemanticsNode().positionInRoot.y
        return onAllNodes(m)[onAllNodes(m).fetchSemanticsNodes().indexOfFirst { it.positionInRoot.y + it.size.height / 2 > top }]
            .performScrollTo()
    }

    /**
     * Reads each row's flow before and after the click, using the label as the assertion message.
     */
    private fun ComposeUiTest.flip(vararg rows: Pair<String, StateFlow<Boolean>>) = rows.forEach { (label, f) ->
        val was = f.value
        at(label).performClick()
        assertEquals(label, !was, f.value)
    }

    /**
     * Finds sliders as nodes with a progress range and sets them through the SetProgress action.
     */
    private fun ComposeUiTest.slide(label: String, to: Float) =
        at(label, SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(to) }

    /**
     * Each call consumes one entry from Robolectric's started or stopped service queue, and
     * returns null when that queue is empty.
     */
    private fun started() = shadowOf(app).nextStartedService?.component?.className

    private fun stopped() = shadowOf(app).nextStoppedService?.component?.className

    /**
     * Records clip 0 through clip n-1.
     */
    private fun seed(n: Int) = repeat(n) { repo.record("clip $it") }

    @Test
    fun aboutShowsTheBuildAndResetsSettingsThenBackReturns() {
        seed(30)
        // Reset settings is expected to bring the display limit from 5 back to 25, seen after
        // pressing Back.
        prefs.set(prefs.displayLimit, 5)
        runApp {
            onNodeWithText("showing 5 of 30").assertExists()
            open("About")
            onNodeWithText("Clips").assertDoesNotExist()
            onNodeWithText("Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})").assertExists()
            onNodeWithText("Built ${BuildConfig.BUILD_TIME}").assertExists()
            tap("Reset settings")
            onNodeWithContentDescription("Back").performClick()
            onNodeWithText("showing 25 of 30").assertExists()
        }
    }

    @Test
    fun historyTabClampsLimitsPersistsSwitchesAndClearsPins() {
        seed(30)
        repo.pin(repo.history.value[0])
        runApp {
            open("History")
            // History limit 20 is below the display limit of 30, and one of the 30 clips is
            // pinned. The list is expected to read 20 of 29, and the pin count 1/2.
            slide("Display limit", 30f)
            slide("History limit", 20f)
            slide("Pin limit", 2f)
            flip(
                "Move to top on copy" to prefs.moveToTopOnCopy,
                "Copy feedback" to prefs.copyFeedback,
                "Confirm before clearing" to prefs.confirmClear,
            )
            // Checks the value stored in the clippin_prefs file, not only the flow.
            assertFalse(app.getSharedPreferences("clippin_prefs", 0).getBoolean("confirmClear", true))
            onNodeWithContentDescription("Back").performClick()
            onNodeWithText("showing 20 of 29").assertExists()
            onNodeWithText("1/2").assertExists()
            open("History")
            tap("Clear pinned")
            assertTrue(repo.pinned.value.isEmpty())
        }
    }

    @Test
    fun captureTabSetsRulesQuickAccessAndBubble() {
        seed(1)
        repo.pin(repo.history.value[0])
        runApp {
            open("Capture")
            val bubble = "Paste bubble" to prefs.bubbleEnabled
            onNodeWithText("Off").assertExists()
            tap("Open accessibility settings")
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
            flip(
                "Ignore duplicates" to prefs.ignoreDuplicates,
                "Trim whitespace" to prefs.trimWhitespace,
                "Skip short clips" to prefs.skipShortClips,
            )
            // An oversized max length is clamped to 1000000, both in the field and in the pref.
            onNodeWithText("Max clip length (0 = no limit)").performTextReplacement("9999999")
            onNode(hasSetTextAction()).assertTextContains("1000000")
            assertEquals(1_000_000, prefs.maxClipLength.value)
            flip("Quick-access notification" to prefs.quickAccessNotification)
            assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
            // Without overlay permission, turning the bubble on opens the overlay permission
            // screen. Once permission is granted, turning it off stops ClipBubbleService and
            // turning it on starts it.
            flip(bubble)
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
            ShadowSettings.setCanDrawOverlays(true)
            flip(bubble)
            assertEquals(ClipBubbleService::class.java.name, stopped())
            flip(bubble)
            assertEquals(ClipBubbleService::class.java.name, started())
            flip("Paste directly" to prefs.pasteDirectly, "Bubble only when typing" to prefs.bubbleOnlyWhenTyping)
        }
    }

    @Test
    fun appearanceTabSetsTheThemeTheAppShowsAndTheBubbleLook() = runApp {
        open("Appearance")
        // Dark when the pixel at x 400, y 10 has luminance below half.
        fun dark() = onRoot().captureToImage().toPixelMap()[400, 10].luminance() < 0.5f
        assertFalse(dark())
        tap("Dark")
        assertTrue(dark())
        tap("Roomy")
        tap("⭐ Star")
        tap("Teal")
        // Index 1 is the second Light on the tab, which the assertion below reads as the bubble
        // border.
        tap("Light", 1)
        assertEquals(
            listOf(AppTheme.DARK, RowDensity.ROOMY, BubbleIcon.STAR, BubbleColor.TEAL, BubbleBorder.LIGHT),
            listOf(prefs.theme, prefs.density, prefs.bubbleIcon, prefs.bubbleColor, prefs.bubbleBorder).map { it.value },
        )
        flip("Line badge" to prefs.showLineBadge, "Source app" to prefs.showSourceApp)
        val sizes = prefs.run { listOf(bubbleSize, bubbleOpacity, bubbleIconOpacity, bubbleBorderWidth, bubbleCorner) }
        // Pushes every slider to 5. Bubble size and icon opacity are expected to read 32 and 20,
        // and the other three keep 5.
        listOf("Bubble size", "Bubble opacity", "Icon opacity", "Border width", "Corner").forEach { slide(it, 5f) }
        assertEquals(listOf(32, 5, 20, 5, 5), sizes.map { it.value })
    }

    @Test
    fun syncTabRunsTheServicePairsAndManagesDevices() {
        // Stores a peer named Desk beforehand, so the tab has a device to toggle and remove.
        repo.upsertPeer(PairedDevice("p1", "Desk", "AAAA"))
        runApp {
            open("Sync")
            at("Sync").performClick()
            // Peeking leaves the intent queued for started() below. Creating the service from this
            // intent comes before SyncForegroundService.manager is read.
            val intent = shadowOf(app).peekNextStartedService()
            assertEquals(listOf(true, SyncForegroundService::class.java.name), listOf(repo.syncEnabled, started()))
            val service = Robolectric.buildService(SyncForegroundService::class.java, intent).create()
            val manager = SyncForegroundService.manager!!
            // pairingCode is private to SyncManager, so reflection reads what Pair submitted.
            val code = SyncManager::class.java.getDeclaredField("pairingCode").apply { isAccessible = true }
            onNodeWithText("Pairing code").performTextInput("abc")
            tap("Pair")
            // Three characters draw the length error and leave no code. abc-def-ghj is then
            // accepted as ABCDEFGHJ, with the dashes dropped and the letters upper-cased.
            onNodeWithText("Enter the 9-character code").assertExists()
            assertNull(code.get(manager))
            onNodeWithText("Pairing code").performTextReplacement("abc-def-ghj")
            tap("Pair")
            assertEquals("ABCDEFGHJ", code.get(manager))
            // The repository's latest event is expected on screen.
            onNodeWithText(repo.lastEvent.value!!).assertExists()
            onNodeWithText("This device's name").performTextReplacement("Tablet")
            flip(
                "Send clips" to prefs.syncSend,
                "Receive clips" to prefs.syncReceive,
                "Notify on remote clip" to prefs.notifyOnRemoteClip,
            )
            at("Internet relay").performClick()
            tap("New code")
            onNodeWithText("Code for the other device").assertExists()
            // The Desk row's toggle disables the stored peer.
            at("Desk").performClick()
            assertFalse(repo.peers.value[0].enabled)
            onNodeWithText("Relay URL").performTextReplacement("ws://127.0.0.1:9")
            assertEquals(listOf(true, "Tablet", "ws://127.0.0.1:9"), repo.run { listOf(relayEnabled, deviceName, relayUrl) })
            tap("Remove")
            onNodeWithText("None").assertExists()
            // Sets discovered devices on the repository directly; the tab is expected to list them
            // by name.
            repo.discoveredDevices.value = listOf("Laptop")
            onNodeWithText("Laptop").assertExists()
            at("Sync").performClick()
            // Turning sync off stops the service; destroy then ends the service built above.
            assertEquals(listOf(false, SyncForegroundService::class.java.name), listOf(repo.syncEnabled, stopped()))
            service.destroy()
        }
    }
}
