/*
 * Checks how CopyDetector.looksLikeCopy decides from a control's label and view id whether a tap
 * is a copy or cut action, using the word list from systemWords().
 */
package com.calvovik.clippin.capture

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CopyDetectorTest {
    private val words = CopyDetector.systemWords()
    /**
     * Each label goes in after a null entry in the text list, and viewId defaults to null, so the
     * label cases test the text alone.
     */
    private fun copy(text: String?, viewId: String? = null) = CopyDetector.looksLikeCopy(listOf(null, text), viewId, words)

    @Test
    fun exactWordsAndCopyPrefixes() {
        val labels = listOf(" Copy ", "CUT", "Copy URL", "Copy URL address", "copy link", "Copyright", "Copying", "Cut selection", "copy-link", "")
        assertEquals(listOf(true, true, true, true, true, false, false, false, false, false), labels.map { copy(it) })
    }

    @Test
    fun labelsOver48CharactersNeverMatch() {
        // "copy " plus 43 x's is 48 characters and matches. One more x makes 49, and it fails.
        assertEquals(true, copy("copy " + "x".repeat(43)))
        assertEquals(false, copy("copy " + "x".repeat(44)))
    }

    @Test
    fun viewIdTailContainingCopyButNotCopyright() {
        val ids = listOf("com.app:id/btn_copy", "com.app:id/COPY_LINK", "com.app:id/copyright_notice", "com.copy:id/share")
        assertEquals(listOf(true, true, false, false), ids.map { copy("Share", it) })
    }
}
