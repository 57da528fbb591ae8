/*
 * Tests ClipAccessibilityService under Robolectric, starting from AppTest's fresh singletons.
 * connect creates the service and runs its connection hook, and send feeds it synthetic events.
 * The helpers read the clipboard, the repository's history, and the windows the service added,
 * through the shadow window manager. The tests expect a copy click to add one overlay window that,
 * once focused and given main-looper time, reads the clipboard and goes away. Timing is driven by
 * advancing the main looper by exact milliseconds.
 */
package com.calvovik.clippin.capture

import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED
import android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED
import android.view.accessibility.AccessibilityNodeInfo
import com.calvovik.clippin.AppTest
import com.calvovik.clippin.data.ClipRepository
import com.calvovik.clippin.sync.SyncForegroundService
import com.calvovik.clippin.sync.SyncManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ClipAccessibilityServiceTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    private val repo get() = ClipRepository.get(app)
    /**
     * JUnit makes a new instance for each test method, so every test gets its own controller and
     * service.
     */
    private val controller = Robolectric.buildService(ClipAccessibilityService::class.java)
    private val service get() = controller.get()

    private fun connect() {
        controller.create()
        // onServiceConnected is protected in AccessibilityService, and create alone doesn't call
        // it, so it is invoked by reflection; this is what builds the reader and sets the static
        // instance.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
    }

    private fun send(type: Int, pkg: String = "com.example.notes", text: String? = null, node: AccessibilityNodeInfo? = null) =
        service.onAccessibilityEvent(AccessibilityEvent.obtain(type).also { e ->
            e.packageName = pkg
            text?.let { e.text.add(it) }
            // The source node is set through the event's shadow, and the service reads it back as
            // event.source.
            node?.let { shadowOf(e).setSourceNode(it) }
        })

    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * Idling first runs posted work so the overlay exists, then the newest overlay gets window
     * focus as if the system had focused it.
     */
    private fun focusOverlay() {
        shadowOf(Looper.getMainLooper()).idle()
        overlays().last().dispatchWindowFocusChanged(true)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun copyOnClipboard(text: String?) =
        if (text == null) clipboard.clearPrimaryClip() else clipboard.setPrimaryClip(ClipData.newPlainText("t", text))

    private fun texts() = repo.history.value.map { it.text to it.origin }

    @Test
    fun copyClicksRecordClipWithAppLabelAndBroadcastIt() {
        // Installs a package labelled "Notes" so appLabel can resolve it; "com.other" below is not
        // installed, so its origin falls back to the package name.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.notes"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.notes"; nonLocalizedLabel = "Notes" }
        })
        repo.syncEnabled = true
        // The manager is set by reflection so onCopied has somewhere to broadcast; with no peer
        // connected, the repository's last event reports that nothing was sent.
        SyncForegroundService::class.java.getDeclaredField("manager").apply { isAccessible = true }
            .set(null, SyncManager(app, repo))
        connect()
        copyOnClipboard("hello world")
        send(TYPE_VIEW_CLICKED, text = "Copy")
        focusOverlay()
        idle(50)
        assertEquals(listOf("hello world" to "Notes"), texts())
        assertEquals("Clip saved, but no device was connected to send it to", repo.lastEvent.value)
        assertEquals(0, overlays().size)

        send(TYPE_VIEW_CLICKED, text = "Copyright")
        assertEquals(0, overlays().size)

        copyOnClipboard("second clip")
        send(TYPE_VIEW_CLICKED, "com.other", node = AccessibilityNodeInfo.obtain().apply { viewIdResourceName = "com.other:id/btn_copy" })
        focusOverlay()
        idle(50)
        assertEquals("second clip" to "com.other", texts().first())
    }

    @Test
    fun readerRetriesOnceQueuesASecondRequestAndTimesOut() {
        connect()
        copyOnClipboard(null)
        send(TYPE_VIEW_CLICKED, text = "Copy")
        // This click comes while the first request is still open, so there is still only one
        // overlay; the second request waits.
        send(TYPE_VIEW_CLICKED, text = "Cut")
        assertEquals(1, overlays().size)
        focusOverlay()
        idle(50)
        // The first read finds an empty clipboard. The clip set here is recorded only once 300 ms
        // have passed since focus, not at 299, which is the retry.
        copyOnClipboard("late clip")
        idle(249)
        assertEquals(emptyList<Any>(), texts())
        idle(1)
        assertEquals(listOf("late clip"), texts().map { it.first })
        assertEquals(0, overlays().size)
        // 250 ms after the first overlay closes, the waiting request opens its own overlay. It is
        // never focused, and 1500 ms later it is gone without adding a clip.
        idle(250)
        assertEquals(1, overlays().size)
        idle(1500)
        assertEquals(0, overlays().size)
        assertEquals(1, texts().size)
    }

    @Test
    fun editableFocusFlipsFlagAndPastePastesIntoIt() {
        connect()
        val actions = mutableListOf<Int>()
        val field = AccessibilityNodeInfo.obtain().apply { isEditable = true }
        shadowOf(field).setOnPerformActionListener { action, _ -> actions += action; true }
        send(TYPE_VIEW_FOCUSED, node = field)
        assertEquals(true, ClipAccessibilityService.editableFocused.value)
        var result: Boolean? = null
        ClipAccessibilityService.pasteIntoFocusedField(app, "pasted") { result = it }
        assertEquals(listOf(true, "pasted"), listOf(result, clipboard.primaryClip?.getItemAt(0)?.text))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_PASTE), actions)

        send(TYPE_VIEW_FOCUSED, node = AccessibilityNodeInfo.obtain())
        assertEquals(false, ClipAccessibilityService.editableFocused.value)
        send(TYPE_VIEW_FOCUSED, node = field)
        // Destroying the service clears the flag and the static instance, so the later paste finds
        // no node and returns false. The text is still put on the clipboard, and no second action
        // is performed.
        controller.destroy()
        assertEquals(false, ClipAccessibilityService.editableFocused.value)
        ClipAccessibilityService.pasteIntoFocusedField(app, "kept") { result = it }
        assertEquals(listOf(false, "kept"), listOf(result, clipboard.primaryClip?.getItemAt(0)?.text))
        assertEquals(1, actions.size)
    }
}
