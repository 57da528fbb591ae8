/*
 * Handles the bubble-off broadcast by saving bubbleEnabled as false in Prefs, then stopping
 * ClipBubbleService.
 */
package com.calvovik.clippin.quick

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.calvovik.clippin.data.Prefs

/** Turns the bubble off on [ACTION_OFF] and persists that choice. */
class BubbleControlReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns early, leaving both preference and service untouched.
        if (intent.action != ACTION_OFF) return
        val prefs = Prefs.get(context)
        prefs.set(prefs.bubbleEnabled, false)
        ClipBubbleService.stop(context)
    }

    companion object {
        const val ACTION_OFF = "com.calvovik.clippin.BUBBLE_OFF"
    }
}
