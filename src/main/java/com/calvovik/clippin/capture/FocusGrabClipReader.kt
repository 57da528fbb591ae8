package com.calvovik.clippin.capture

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager

/**
 * Posts a 1×1, transparent, focusable accessibility overlay
 * (TYPE_ACCESSIBILITY_OVERLAY + FLAG_NOT_TOUCHABLE, FLAG_NOT_FOCUSABLE not set)
 * and reads the clipboard once that window gains focus.
 *
 * Single-flight: at most one focus grab runs at a time. A coalesced
 * second request is queued and re-fired after the first grab resolves.
 * A short settle delay separates gaining focus and the clipboard read.
 */
class FocusGrabClipReader(
    private val service: AccessibilityService,
    private val readClip: () -> String?,
    private val onText: (String) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var window: View? = null
    private var queued = false
    /**
     * Also true while addView is still running, since window is set before the attach.
     */
    val busy: Boolean get() = window != null

    private val timeout = Runnable {
        Log.w(TAG, "focus grab never gained window focus — OEM quirk?")
        finish(null)
    }

    fun request() {
        // Repeated requests during an open grab collapse into one queued flag, so at most one
        // extra grab follows.
        if (window != null) {
            queued = true
            return
        }
        val pm = service.getSystemService(Context.POWER_SERVICE) as PowerManager
        val km = service.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // Dropped, not queued, while the screen is off or locked.
        if (!pm.isInteractive || km.isKeyguardLocked) return // skip — nothing to read

        val v = object : View(service) {
            override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
                super.onWindowFocusChanged(hasWindowFocus)
                if (hasWindowFocus) {
                    // Short settle before reading the clipboard.
                    handler.postDelayed({ harvest(this, retryOnce = true) }, SETTLE_MS)
                }
            }
        }
        val lp = WindowManager.LayoutParams(
            1, 1,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            // FLAG_NOT_FOCUSABLE not set → focusable.
            // FLAG_NOT_TOUCHABLE → touches pass through to whatever is
            // under the overlay. FLAG_NOT_TOUCH_MODAL keeps off-overlay
            // touches from being routed to us. FLAG_ALT_FOCUSABLE_IM
            // keeps the window from interacting with the input method.
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
            PixelFormat.TRANSPARENT,
        )
        lp.gravity = Gravity.TOP or Gravity.START
        lp.alpha = 0f
        // Set before addView so a focus callback during the attach passes the identity check in
        // harvest.
        window = v
        val ok = runCatching { windowManager().addView(v, lp) }.isSuccess
        if (!ok) {
            Log.w(TAG, "could not attach focus-grab window")
            window = null
            return
        }
        // Without focus, the grab finishes with null after 1500 ms and the overlay is removed.
        handler.postDelayed(timeout, FOCUS_TIMEOUT_MS)
    }

    /** Reads the clip for [view]; if empty, retries once after a short delay. */
    internal fun harvest(view: View, retryOnce: Boolean) {
        // Ignores callbacks for an overlay already removed or replaced, including a pending retry
        // after cancel.
        if (view !== window) return
        val text = readClip()
        // After focus, the worst case is 50 ms settle plus a 250 ms retry. A second null finishes
        // without calling onText.
        if (text == null && retryOnce) {
            handler.postDelayed({ harvest(view, retryOnce = false) }, RETRY_DELAY_MS)
            return
        }
        finish(text)
    }

    private fun finish(text: String?) {
        // The timeout is one shared Runnable; left posted, it would end a later grab early.
        handler.removeCallbacks(timeout)
        removeWindow()
        if (text != null) {
            onText(text)
        }
        if (queued) {
            queued = false
            // Fire the queued grab after a brief delay.
            handler.postDelayed({ request() }, RETRY_DELAY_MS)
        }
    }

    fun cancel() {
        queued = false
        // Also drops a queued re-request posted by finish().
        handler.removeCallbacksAndMessages(null)
        removeWindow()
    }

    private fun removeWindow() {
        // A failed removeView is swallowed; window is cleared either way.
        window?.let { runCatching { windowManager().removeView(it) } }
        window = null
    }

    private fun windowManager(): WindowManager =
        service.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    companion object {
        private const val TAG = "ClipPinSync"
        private const val SETTLE_MS = 50L
        private const val FOCUS_TIMEOUT_MS = 1500L
        private const val RETRY_DELAY_MS = 250L
    }
}
