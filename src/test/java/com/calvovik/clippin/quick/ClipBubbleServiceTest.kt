/*
 * Drives ClipBubbleService under Robolectric: the overlay bubble's size and colour, the panel a
 * tap opens, and panel rows that paste into the focused field or copy to the clipboard. It also
 * covers the long-press shortcut to MainActivity, stopping without overlay permission, and the
 * notification's Turn off action. Overlay windows are read from the shadow WindowManager, where
 * the bubble is the first view and an open panel the last. focusEditable, also used by
 * QuickAccessTest, connects the accessibility service to an editable field whose performed actions
 * are recorded.
 */
package com.calvovik.clippin.quick

import android.content.ClipboardManager
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.calvovik.clippin.AppTest
import com.calvovik.clippin.capture.ClipAccessibilityService
import com.calvovik.clippin.data.BubbleColor
import com.calvovik.clippin.data.ClipRepository
import com.calvovik.clippin.data.Prefs
import com.calvovik.clippin.ui.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The accessibility service connected, with an editable field focused; returns the field's performed actions. */
internal fun focusEditable(): List<Int> {
    // onServiceConnected is protected, so it is invoked by reflection to connect the service as
    // the system would.
    val svc = Robolectric.buildService(ClipAccessibilityService::class.java).create().get()
    ClipAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
    val done = mutableListOf<Int>()
    val node = AccessibilityNodeInfo().apply { isEditable = true }
    // Records each action performed on the node and reports success.
    shadowOf(node).setOnPerformActionListener { action, _ -> done += action; true }
    // A focus event whose source is the editable node gives the service a field to paste into.
    svc.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED).also { shadowOf(it).setSourceNode(node) })
    return done
}

@RunWith(RobolectricTestRunner::class)
class ClipBubbleServiceTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = Prefs.get(app)
    private val views get() = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views

    /**
     * Each test starts with overlay permission granted. One test revokes it.
     */
    @Before fun grant() = ShadowSettings.setCanDrawOverlays(true)

    /**
     * A touch at (5, 5) with zero timestamps. A down then an up with no wait reads as a tap.
     */
    private fun touch(v: View, action: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5f, 5f, 0))

    /**
     * Flattens the view tree depth-first into its TextViews, in layout order.
     */
    private fun rows(v: View): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { rows(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

    private fun openPanel(): List<TextView> {
        // One pinned clip and one two-line recent clip are stored before the service starts, so
        // the panel shows both sections.
        ClipRepository.get(app).run { record("pinned one"); pin(history.value[0]); record("recent one\nsecond line") }
        Robolectric.buildService(ClipBubbleService::class.java).create()
        // A tap adds the panel window after the bubble.
        touch(views.single(), MotionEvent.ACTION_DOWN); touch(views.single(), MotionEvent.ACTION_UP)
        return rows(views.last())
    }

    @Test fun bubbleInChosenStyleTapOpensPanelAndRowPastes() {
        prefs.set(prefs.bubbleSize, 64); prefs.set(prefs.bubbleColor, BubbleColor.TEAL)
        val field = focusEditable()
        val panel = openPanel()
        val bubble = views.first() as ViewGroup
        // bubbleSize is in dp: 64 times the screen density, truncated, gives the width in pixels.
        assertEquals((64 * app.resources.displayMetrics.density).toInt(), bubble.layoutParams.width)
        assertEquals(android.graphics.Color.parseColor(BubbleColor.TEAL.hex),
            (bubble.getChildAt(0).background as GradientDrawable).color!!.defaultColor)
        // The first two texts are dropped. Section headers are upper case, the pinned row carries
        // a prefix, and the recent row shows only its first line.
        assertEquals(listOf("PINNED", "\uD83D\uDCCC  pinned one", "RECENT", "recent one"), panel.map { it.text.toString() }.drop(2))
        // Tapping the recent row pastes into the focused field, shows a toast and closes the
        // panel, leaving only the bubble.
        panel.last().performClick()
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_PASTE), field)
        assertEquals("Pasted", ShadowToast.getTextOfLatestToast())
        assertEquals(1, views.size)
    }

    @Test fun rowCopiesWhenPasteDirectlyOff() {
        prefs.set(prefs.pasteDirectly, false)
        // Index 3 is the pinned row: two dropped texts, then the PINNED header. With pasteDirectly
        // off, its text goes to the clipboard instead.
        openPanel()[3].performClick()
        assertEquals("pinned one", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied — long-press and Paste", ShadowToast.getTextOfLatestToast())
    }

    @Test fun longPressOpensApp() {
        Robolectric.buildService(ClipBubbleService::class.java).create()
        touch(views.single(), MotionEvent.ACTION_DOWN)
        // Running the main looper past the long-press timeout before lifting makes this a long
        // press. It starts MainActivity and opens no panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 1L))
        touch(views.single(), MotionEvent.ACTION_UP)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(1, views.size)
    }

    @Test fun withoutPermissionStopsItself() {
        ShadowSettings.setCanDrawOverlays(false)
        val svc = Robolectric.buildService(ClipBubbleService::class.java).create().get()
        // Without overlay permission the service stops itself during create and adds no window.
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertTrue(views.isEmpty())
    }

    @Test fun turnOffActionDisablesBubbleAndStopsService() {
        prefs.set(prefs.bubbleEnabled, true)
        val svc = Robolectric.buildService(ClipBubbleService::class.java).create().get()
        // The foreground notification has a single action. Sending it and draining the looper
        // turns bubbleEnabled off and stops the service.
        val action = shadowOf(svc).lastForegroundNotification.actions.single()
        assertEquals("Turn off", action.title)
        action.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, prefs.bubbleEnabled.value)
        assertEquals(ClipBubbleService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
