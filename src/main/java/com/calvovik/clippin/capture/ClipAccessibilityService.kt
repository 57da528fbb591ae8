package com.calvovik.clippin.capture

import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.calvovik.clippin.data.ClipRepository
import com.calvovik.clippin.sync.SyncForegroundService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Captures what the user copies in other apps: a click on something that looks like a Copy
 * button makes [FocusGrabClipReader] read the clipboard, and the text is recorded with the app's
 * name as its origin and sent to the other devices. It also tracks the focused editable field,
 * so clips can be pasted into it.
 */
class ClipAccessibilityService : AccessibilityService() {

    private var reader: FocusGrabClipReader? = null
    private val words by lazy { CopyDetector.systemWords() }
    /** Label of the app whose copy button was clicked last. */
    private var origin: String? = null
    /** The editable node that has input focus, if any. */
    private var focused: AccessibilityNodeInfo? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        reader = FocusGrabClipReader(this, ::readClipboard, ::onCopied)
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        when (event.eventType) {
            AccessibilityEvent.TYPE_VIEW_CLICKED -> {
                val node = event.source
                val candidates = event.text + listOf(event.contentDescription, node?.text, node?.contentDescription)
                if (!CopyDetector.looksLikeCopy(candidates, node?.viewIdResourceName, words)) return
                origin = event.packageName?.let { appLabel(it.toString()) }
                reader?.request()
            }
            AccessibilityEvent.TYPE_VIEW_FOCUSED -> {
                focused = event.source?.takeIf { it.isEditable }
                _editableFocused.value = focused != null
            }
        }
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        reader?.cancel()
        reader = null
        focused = null
        _editableFocused.value = false
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun readClipboard(): String? {
        val clip = (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).primaryClip ?: return null
        if (clip.itemCount == 0) return null
        return clip.getItemAt(0).coerceToText(this)?.toString()?.takeIf { it.isNotEmpty() }
    }

    private fun onCopied(text: String) {
        if (ClipRepository.get(this).record(text, origin)) SyncForegroundService.manager?.broadcast(text)
    }

    private fun appLabel(packageName: String): String = runCatching {
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
    }.getOrDefault(packageName)

    companion object {
        @Volatile private var instance: ClipAccessibilityService? = null

        private val _editableFocused = MutableStateFlow(false)
        /** True while an editable field has input focus. */
        val editableFocused: StateFlow<Boolean> = _editableFocused

        fun isRunning(): Boolean = instance != null

        /**
         * Puts [text] on the clipboard and pastes it into the focused editable field; [onResult]
         * tells whether it did. Without the service or a focused field the text stays on the
         * clipboard for the user to paste.
         */
        fun pasteIntoFocusedField(context: Context, text: String, onResult: (Boolean) -> Unit) {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("ClipPin", text))
            val node = instance?.focused
            onResult(node?.performAction(AccessibilityNodeInfo.ACTION_PASTE) == true)
        }
    }
}
