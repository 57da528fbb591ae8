/*
 * Handles shared text and shows no layout of its own. onCreate takes EXTRA_TEXT only from an
 * ACTION_SEND intent. When that text is not blank, it starts the sync service and pushes the text
 * to it.
 */
package com.calvovik.clippin.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.calvovik.clippin.sync.SyncForegroundService

/** Share target: ACTION_SEND text → start the sync service and push the text to it. */
class ShareActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = if (intent?.action == Intent.ACTION_SEND)
            intent.getStringExtra(Intent.EXTRA_TEXT) else null
        if (!text.isNullOrBlank()) {
            SyncForegroundService.start(this)
            SyncForegroundService.push(this, text)
            Toast.makeText(this, "Sent to your devices", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Nothing to send", Toast.LENGTH_SHORT).show()
        }
        // Both branches reach finish, so the activity closes right after its toast.
        finish()
    }
}
