/*
 * Takes clip text from a broadcast and, depending on the pasteDirectly preference, either asks
 * ClipAccessibilityService to paste it into the focused field or puts it on the system clipboard;
 * both paths end with a short toast.
 */
package com.calvovik.clippin.quick

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.calvovik.clippin.capture.ClipAccessibilityService
import com.calvovik.clippin.data.Prefs

/** Handles a tap on a quick-access action: copy (and optionally paste) that clip. */
class CopyClipReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the text extra is dropped silently, with no toast.
        val text = intent.getStringExtra(EXTRA_TEXT) ?: return
        if (Prefs.get(context).pasteDirectly.value) {
            // Paste into the focused app's field via the accessibility service.
            ClipAccessibilityService.pasteIntoFocusedField(context, text) { pasted ->
                Toast.makeText(
                    context,
                    if (pasted) "Pasted" else "Copied — long-press and Paste",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // ClipPin is only the clip's label; the pasted content is text.
            cm.setPrimaryClip(ClipData.newPlainText("ClipPin", text))
            Toast.makeText(context, "Copied — long-press and Paste", Toast.LENGTH_SHORT).show()
        }
    }

    companion object { const val EXTRA_TEXT = "text" }
}
