/*
 * Launches ShareActivity with share intents. Each case finishes the activity and shows a toast:
 * the text is either recorded and sync started, or nothing is recorded and no service starts.
 */
package com.calvovik.clippin.ui

import android.content.Intent
import com.calvovik.clippin.AppTest
import com.calvovik.clippin.data.ClipRepository
import com.calvovik.clippin.sync.SyncForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup takes the activity through create, start and resume, and get returns it for the
     * isFinishing check.
     */
    private fun share(action: String, text: String) =
        Robolectric.buildActivity(ShareActivity::class.java, Intent(action).putExtra(Intent.EXTRA_TEXT, text)).setup().get()

    @Test fun sharedTextIsRecordedAndSent() {
        assertTrue(share(Intent.ACTION_SEND, "shared note").isFinishing)
        val clip = ClipRepository.get(app).history.value.single()
        // Shared text is recorded once with the origin this device, starts SyncForegroundService
        // and shows a toast.
        assertEquals("shared note" to "this device", clip.text to clip.origin)
        assertEquals(SyncForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("Sent to your devices", ShadowToast.getTextOfLatestToast())
    }

    @Test fun blankTextOrOtherActionSendsNothing() {
        // Whitespace-only text and an ACTION_VIEW intent each finish with the same toast, record
        // nothing and start no service.
        for ((action, text) in listOf(Intent.ACTION_SEND to "  ", Intent.ACTION_VIEW to "note")) {
            assertTrue(share(action, text).isFinishing)
            assertEquals("Nothing to send", ShadowToast.getTextOfLatestToast())
        }
        assertTrue(ClipRepository.get(app).history.value.isEmpty())
        assertNull(shadowOf(app).nextStartedService)
    }
}
