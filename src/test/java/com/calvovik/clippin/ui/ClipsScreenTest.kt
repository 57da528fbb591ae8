/*
 * Drives the clips screen through Compose UI tests on Robolectric. Each test seeds ClipRepository
 * and Prefs, lets runApp render the app, acts on nodes, then checks the repository, the clipboard,
 * started services and activities, and notifications. The private getters fetch their source again
 * on every access, so assertions see the state left by the UI action. Most actions whose effect is
 * read outside the node tree are followed by waitForIdle. The last test calls statusLine and
 * pinShift directly, with no UI.
 */
package com.calvovik.clippin.ui

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.*
import com.calvovik.clippin.AppTest
import com.calvovik.clippin.data.AppTheme
import com.calvovik.clippin.data.ClipRepository
import com.calvovik.clippin.data.Prefs
import com.calvovik.clippin.runApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ClipsScreenTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Getters rather than stored values, so each use calls ClipRepository.get(app) or
     * Prefs.get(app) again.
     */
    private val repo get() = ClipRepository.get(app)
    private val prefs get() = Prefs.get(app)
    /**
     * Text of the first item of the primary clip, or null when the clipboard holds no clip.
     */
    private val clipboard get() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()
    /**
     * Every notification Robolectric's shadow NotificationManager holds at the moment; the tests
     * count them to watch the quick-access notification appear and go away.
     */
    private val notifications get() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Samples one pixel of a root screenshot, at x 200 and y 880, and treats the theme as dark
     * when that pixel's red channel is below half.
     */
    private fun ComposeUiTest.dark() = onRoot().captureToImage().toPixelMap()[200, 880].red < 0.5f
    /**
     * History texts in their current order; the move-to-top test shows the newest is first.
     */
    private fun texts() = repo.history.value.map { it.text }

    @Test fun startsServicesAndTheme() {
        // Before launch, sync, overlay permission, bubble and the quick-access notification are
        // all set, and one clip is pinned, so startup is expected to start both services and post
        // one notification.
        repo.syncEnabled = true
        ShadowSettings.setCanDrawOverlays(true)
        prefs.set(prefs.bubbleEnabled, true)
        prefs.set(prefs.quickAccessNotification, true)
        repo.record("p"); repo.pin(repo.history.value[0])
        runApp {
            // Drains Robolectric's started-service queue until nextStartedService returns null;
            // comparing as a set leaves order and repeats unchecked.
            val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }
            assertEquals(setOf(SyncService, BubbleService), started.toSet())
            assertEquals(1, notifications.size)
            assertFalse(dark())
            // Changing the theme pref while the app runs must redraw: dark after DARK, light again
            // after LIGHT.
            prefs.set(prefs.theme, AppTheme.DARK)
            waitForIdle()
            assertTrue(dark())
            prefs.set(prefs.theme, AppTheme.LIGHT)
            waitForIdle()
            assertFalse(dark())
        }
    }

    /**
     * The night qualifier puts the Robolectric configuration in night mode, which the default
     * theme is expected to follow.
     */
    @Config(qualifiers = "night")
    @Test fun systemThemeFollowsNightMode() = runApp { assertTrue(dark()) }

    @Test fun listsPinnedRecentAndSearch() {
        // Seven clips with a display limit of 5: the oldest, clip 1, is pinned, which leaves 6
        // recent. Newest first, clips 7 to 3 show and clip 2 falls past the limit.
        prefs.set(prefs.displayLimit, 5)
        (1..7).forEach { repo.record("clip $it") }
        repo.pin(repo.history.value.last())
        runApp {
            listOf("Clips", "6 clips stored", "PINNED", "1/3", "clip 1", "RECENT", "showing 5 of 6", "clip 3", "Clear recent")
                .forEach { onNodeWithText(it).assertExists() }
            onNodeWithText("clip 2").assertDoesNotExist()
            // Search ignores case: CLIP 2 finds clip 2, and the pinned and recent sections give
            // way to RESULTS.
            onNode(hasSetTextAction()).performTextInput("CLIP 2")
            onNodeWithText("RESULTS").assertExists()
            onNodeWithText("clip 2").assertExists()
            listOf("clip 1", "clip 3", "showing 5 of 6").forEach { onNodeWithText(it).assertDoesNotExist() }
            onNode(hasSetTextAction()).performTextReplacement("zzz")
            // A query with no match shows the empty message, which quotes the query.
            onNodeWithText("No clips match \"zzz\"").assertExists()
        }
    }

    @Test fun tapCopiesWithSnackbarAndMovesToTop() {
        // Tapping the older clip copies it and shows the snackbar; with move-to-top on, it then
        // sits ahead of second.
        prefs.set(prefs.moveToTopOnCopy, true)
        repo.record("first"); repo.record("second")
        runApp {
            onNodeWithText("first").performClick()
            waitForIdle()
            assertEquals("first", clipboard)
            onNodeWithText("Copied — paste anywhere with a long press").assertExists()
            assertEquals(listOf("first", "second"), texts())
        }
    }

    @Test fun pinsRefusesAtLimitAndUnpins() {
        // Pin limit 1: pinning the top row, b2, fills the limit, so the remaining Pin button is
        // disabled.
        prefs.set(prefs.pinLimit, 1)
        prefs.set(prefs.quickAccessNotification, true)
        repo.record("a1"); repo.record("b2")
        runApp {
            onAllNodesWithContentDescription("Pin")[0].performClick()
            waitForIdle()
            assertEquals(listOf("b2"), repo.pinned.value.map { it.text })
            // The quick-access notification is expected while a pin exists and gone after the last
            // unpin.
            assertEquals(1, notifications.size)
            onNodeWithText("1/1").assertExists()
            onNodeWithContentDescription("Pin").assertIsNotEnabled()
            onNodeWithContentDescription("Unpin").performClick()
            waitForIdle()
            assertTrue(repo.pinned.value.isEmpty())
            // Unpinning returns b2 to history rather than deleting it.
            assertEquals(setOf("a1", "b2"), texts().toSet())
            assertEquals(0, notifications.size)
        }
    }

    @Test fun deletesByCrossAndFromDetails() {
        repo.record("keep"); repo.record("gone")
        runApp {
            // The first cross belongs to the newest row, gone. Delete in the long-press dialog
            // then removes keep.
            onAllNodesWithText("×")[0].performClick()
            waitForIdle()
            assertEquals(listOf("keep"), texts())
            onNodeWithText("keep").performTouchInput { longClick() }
            onNodeWithText("Delete").performClick()
            waitForIdle()
            assertTrue(repo.history.value.isEmpty())
        }
    }

    @Test fun detailsDialogSharesAndCopies() {
        // The second argument is the source app, shown as From Notes. The text appears twice, once
        // in the row and once in the dialog.
        repo.record("hello", "Notes")
        runApp {
            onNodeWithText("hello").performTouchInput { longClick() }
            onNodeWithText("From Notes").assertExists()
            onAllNodesWithText("hello").assertCountEquals(2)
            onNodeWithText("Share").performClick()
            // Share starts a chooser wrapping a plain-text ACTION_SEND and closes the dialog.
            val chooser = shadowOf(app).nextStartedActivity
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "hello"),
                listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))
            onNodeWithText("From Notes").assertDoesNotExist()
            onNodeWithText("hello").performTouchInput { longClick() }
            // A new long-press reopens the dialog, and its Copy button sets the clipboard.
            onNodeWithText("Copy").performClick()
            assertEquals("hello", clipboard)
        }
    }

    @Test fun holdAndDragReordersPins() {
        repo.record("a", "Mail"); repo.record("b")
        // History is newest first, so reversing it pins a, then b. That leaves b above a, and
        // dragging b down onto a's row is expected to give a, b.
        repo.history.value.reversed().forEach { repo.pin(it) }
        runApp {
            val a = onNodeWithText("a").fetchSemanticsNode().positionInRoot.y
            val b = onNodeWithText("b").fetchSemanticsNode().positionInRoot.y
            onNodeWithText("b").performTouchInput {
                // Holding 100 ms past the long-press timeout starts the drag, and moving by a
                // minus b lands b on a's row.
                down(center); advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
                moveBy(Offset(0f, a - b)); up()
            }
            waitForIdle()
            assertEquals(listOf("a", "b"), repo.pinned.value.map { it.text })
            onNodeWithText("b").performClick()
            assertEquals("b", clipboard)
            // Unpinning a, now first, leaves b pinned and the clipboard unchanged. The long-press
            // below shows that a's source app survives the unpin.
            onAllNodesWithContentDescription("Unpin")[0].performClick()
            waitForIdle()
            assertEquals(listOf("b"), repo.pinned.value.map { it.text })
            assertEquals("b", clipboard)
            onNodeWithText("a").performTouchInput { longClick() }
            onNodeWithText("From Mail").assertExists()
        }
    }

    @Test fun clearsWithAndWithoutConfirmation() {
        (1..3).forEach { repo.record("x$it") }
        // Pins the newest of the three clips, so the confirmation counts 2 recent and 1 pinned.
        repo.pin(repo.history.value[0])
        runApp {
            onNodeWithText("Clear recent").performClick()
            onNodeWithText("2 recent clips will be removed. Your 1 pinned clip will be kept.").assertExists()
            onNodeWithText("Clear").performClick()
            waitForIdle()
            assertEquals(listOf(0, 1), listOf(repo.history.value.size, repo.pinned.value.size))
            // With confirmation off, Clear recent clears at once and no dialog appears.
            prefs.set(prefs.confirmClear, false)
            repo.record("y")
            onNodeWithText("Clear recent").performClick()
            waitForIdle()
            assertTrue(repo.history.value.isEmpty())
            onNodeWithText("Clear recent clips?").assertDoesNotExist()
        }
    }

    /**
     * Opening settings is checked through the started activity. Marking the app's accessibility
     * service as enabled, then pausing and resuming the activity, is expected to hide the notice.
     */
    @Test fun accessibilityNoticeOpensSettingsAndHidesOnResume() = runApp { controller ->
        onNodeWithText("Open accessibility settings").performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/$A11yService")
        controller.pause().resume()
        waitForIdle()
        onNodeWithText("Open accessibility settings").assertDoesNotExist()
    }

    @Test fun statusLineAndPinShift() {
        // Expected strings: 0 and 0 give only the stored count, 1 and 0 give one device, and 1 and
        // 2 give three devices.
        assertEquals("5 clips stored", statusLine(0, 0, 5))
        assertEquals("5 clips · 1 device connected", statusLine(1, 0, 5))
        assertEquals("5 clips · 3 devices connected", statusLine(1, 2, 5))
        // With a step of 60, PinDrag x, 1, 130, 3 is expected to move row 1 by 130 and rows 2 and
        // 3 by -60. The mirror case PinDrag x, 3, -130, 1 moves rows 1 and 2 by 60 and row 3 by
        // -130. Rows outside the span stay at 0.
        val down = PinDrag("x", 1, 130f, 3)
        val up = PinDrag("x", 3, -130f, 1)
        assertEquals(listOf(0f, 130f, -60f, -60f, 0f), (0..4).map { pinShift(it, down, 60f) })
        assertEquals(listOf(0f, 60f, 60f, -130f, 0f), (0..4).map { pinShift(it, up, 60f) })
        // No drag, or a step of 0, gives no shift.
        assertEquals(listOf(0f, 0f), listOf(pinShift(1, null, 60f), pinShift(2, down, 0f)))
    }

    companion object {
        /**
         * Class names of the services and the accessibility service, compared against component
         * names as plain strings.
         */
        const val SyncService = "com.calvovik.clippin.sync.SyncForegroundService"
        const val BubbleService = "com.calvovik.clippin.quick.ClipBubbleService"
        const val A11yService = "com.calvovik.clippin.capture.ClipAccessibilityService"
    }
}
