package com.calvovik.clippin.capture

import android.content.res.Resources
import java.util.Locale

/**
 * Decides per-platform "did this node look like a COPY button?" Concrete
 * surfaces:
 *
 *  - **AOSP / Material 3**: Action-mode titles are "Copy" / "Cut" /
 *    "Copy url" — read from `android.R.string.copy`, `cut` and
 *    `copyUrl` so they track the user's system locale.
 *  - **OEM / IME variants**: some keyboards or ROMs surface a longer
 *    label like "Copy URL address". We catch those with a prefix match
 *    against the system copy words.
 *  - **Resource-id fallback**: a node whose `viewIdResourceName` tail
 *    contains `copy` (but not `copyright`) is a copy affordance no matter
 *    what its text says.
 */
object CopyDetector {

    class Words(val exact: Set<String>, val prefixes: Set<String>)

    /**
     * Returns null when the lookup throws or the string is blank, so listOfNotNull keeps only the
     * English literal.
     */
    private fun systemWord(resId: Int): String? =
        runCatching { Resources.getSystem().getString(resId) }
            .getOrNull()?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }

    /** Builds the locale-aware word set. */
    fun systemWords(): Words {
        val copy = listOfNotNull("copy", systemWord(android.R.string.copy))
        val cut = listOfNotNull("cut", systemWord(android.R.string.cut))
        val copyUrl = listOfNotNull("copy url", systemWord(android.R.string.copyUrl))
        val all = (copy + cut + copyUrl).toSet()
        // Only copy words act as prefixes; "cut" and "copy url" must match exactly. "copy url
        // address" still matches through the "copy" prefix.
        return Words(all, copy.toSet())
    }

    /**
     * Returns true if any [candidates] entry exactly matches a system
     * word, starts with a system copy word + space, or if [viewId]'s
     * tail contains `copy` but not `copyright`.
     */
    fun looksLikeCopy(
        candidates: List<CharSequence?>,
        viewId: String?,
        words: Words,
    ): Boolean {
        if (viewId != null) {
            // Only the part after the last '/', e.g. "com.app:id/btn_copy" gives "btn_copy".
            val tail = viewId.substringAfterLast('/').lowercase(Locale.ROOT)
            // Exclude `copyright` — a view id containing `copyright`
            // would otherwise substring-match `copy`.
            if (tail.contains("copy") && !tail.contains("copyright")) return true
        }
        return candidates.any { matches(it, words) }
    }

    private fun matches(raw: CharSequence?, words: Words): Boolean {
        if (raw == null) return false
        val text = raw.toString().trim().lowercase(Locale.ROOT)
        // Text over 48 characters is never treated as a copy button label.
        if (text.isEmpty() || text.length > 48) return false
        if (text in words.exact) return true
        return words.prefixes.any { text.startsWith("$it ") }
    }
}
