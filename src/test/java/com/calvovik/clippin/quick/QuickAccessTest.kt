/*
 * Checks that QuickAccess.refresh posts a notification whose actions paste or copy pinned clips,
 * and cancels it when the setting is off or nothing is pinned. A tap on an action is simulated by
 * sending its PendingIntent and draining the main looper. Pastes land in the field set up by
 * focusEditable.
 */
package com.calvovik.clippin.quick

import android.app.NotificationManager
import android.content.ClipboardManager
import android.os.Looper
import android.view.accessibility.AccessibilityNodeInfo
import com.calvovik.clippin.AppTest
import com.calvovik.clippin.data.Clip
import com.calvovik.clippin.data.ClipRepository
import com.calvovik.clippin.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QuickAccessTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = Prefs.get(app)
    private val repo get() = ClipRepository.get(app)
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun postsFirstThreePinsAndActionPastesOrCopies() {
        prefs.set(prefs.quickAccessNotification, true)
        // Clips are pinned directly without recording. The newest pin comes first, so "  hi
        // there\nmore" leads.
        listOf("a rather long first line", "   ", "  hi there\nmore").forEach { repo.pin(Clip(text = it)) }
        QuickAccess.refresh(app)
        val actions = posted.single().actions
        // Titles use the trimmed first line cut to 16 characters. The blank clip gets "Clip 2"
        // from its place in the list.
        assertEquals(listOf("hi there", "Clip 2", "a rather long fi"), actions.map { it.title.toString() })
        val field = focusEditable()
        actions[0].actionIntent.send(); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_PASTE), field)
        assertEquals("Pasted", ShadowToast.getTextOfLatestToast())
        prefs.set(prefs.pasteDirectly, false)
        // With pasteDirectly off, the third action copies the full text, and the field still holds
        // only the one earlier paste.
        actions[2].actionIntent.send(); shadowOf(Looper.getMainLooper()).idle()
        assertEquals("a rather long first line", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals(1, field.size)
        assertEquals("Copied — long-press and Paste", ShadowToast.getTextOfLatestToast())
    }

    @Test fun cancelsWhenOffOrWithoutPins() {
        prefs.set(prefs.quickAccessNotification, true)
        repo.pin(Clip(text = "note"))
        QuickAccess.refresh(app)
        assertEquals(1, posted.size)
        // Turning the setting off and refreshing cancels the notification.
        prefs.set(prefs.quickAccessNotification, false)
        QuickAccess.refresh(app)
        assertEquals(0, posted.size)
        prefs.set(prefs.quickAccessNotification, true)
        QuickAccess.refresh(app)
        // Unpinning the only clip and refreshing also cancels it.
        repo.unpin(repo.pinned.value[0])
        QuickAccess.refresh(app)
        assertEquals(0, posted.size)
    }
}
