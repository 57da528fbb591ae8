/*
 * Exercises ClipRepository on the Robolectric application: what record accepts, how history is
 * ordered and capped, moving a clip to the top, pinning under a limit with unpin tombstones,
 * reordering pins, and filtered views. The repository and Prefs are fetched through their get()
 * singletons on each use. The pin test builds a fresh repository through the private Context
 * constructor to show that the state survives a reload.
 */
package com.calvovik.clippin.data

import android.content.Context
import com.calvovik.clippin.AppTest
import com.calvovik.clippin.sync.SyncCrypto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClipRepositoryTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each use goes through ClipRepository.get(app) instead of holding one
     * instance.
     */
    private val repo get() = ClipRepository.get(app)
    private val prefs get() = Prefs.get(app)
    private fun texts() = repo.history.value.map { it.text }
    /**
     * Hashes of the unpin tombstones held in pinState(0).
     */
    private fun tombs() = repo.pinState(0).unpinned.map { it.hash }
    private fun clip(text: String) = repo.history.value.first { it.text == text }

    @Test fun recordFiltersAndLimits() {
        // Blank text is refused. Once skipShortClips is on, " ab " is refused despite its padding.
        assertFalse(repo.record(" \n "))
        prefs.set(prefs.skipShortClips, true)
        assertFalse(repo.record(" ab "))
        // With maxClipLength 5, the 6-character "123456" is refused and the 5-character "12345" is
        // kept.
        prefs.set(prefs.maxClipLength, 5)
        assertFalse(repo.record("123456"))
        assertTrue(repo.record("12345"))
        // With trimWhitespace on, "  abc  " is stored as "abc", and the newest clip comes first.
        prefs.set(prefs.trimWhitespace, true)
        assertTrue(repo.record("  abc  "))
        assertEquals(listOf("abc", "12345"), texts())
        // Recording existing text returns false but still moves that clip back to the top.
        assertFalse(repo.record("12345"))
        assertEquals(listOf("12345", "abc"), texts())
        // Once "abc" is pinned, recording it again is still refused.
        repo.pin(clip("abc"))
        assertFalse(repo.record("abc"))
        prefs.set(prefs.ignoreDuplicates, false)
        assertTrue(repo.record("12345"))
        // maxClipLength 0 lifts the 5-character cap, since "clip 10" is accepted. Twelve records
        // under historyLimit 10 keep only clips 12 down to 3.
        prefs.set(prefs.maxClipLength, 0)
        prefs.set(prefs.historyLimit, 10)
        (1..12).forEach { repo.record("clip $it") }
        assertEquals((12 downTo 3).map { "clip $it" }, texts())
    }

    @Test fun promoteMovesToTop() {
        repo.record("old"); repo.record("new")
        repo.promote(clip("old"))
        assertEquals(listOf("old", "new"), texts())
        repo.promote(Clip(text = "new"))
        assertEquals(listOf("old", "new"), texts())
    }

    @Test fun pinUnpinDeleteAndTombstones() {
        var changes = 0
        repo.onPinsChanged = { changes++ }
        prefs.set(prefs.pinLimit, 2)
        listOf("a", "b", "c", "d").forEach { repo.record(it) }
        // Pinning a new Clip with the same text returns true but adds no second pin.
        assertTrue(repo.pin(clip("a")) && repo.pin(Clip(text = "a")))
        assertEquals(1, repo.pinned.value.size)
        assertTrue(repo.pin(clip("b")))
        // With pinLimit 2, the third pin is refused. Pins list newest first, and pinned clips
        // leave history.
        assertFalse(repo.pin(clip("c")))
        assertEquals(listOf("b", "a"), repo.pinned.value.map { it.text })
        assertEquals(listOf("d", "c"), texts())
        // Unpinning "a" leaves a tombstone keyed by SyncCrypto.hash of its text and puts "a" back
        // at the top of history.
        repo.unpin(repo.pinned.value[1])
        assertEquals(listOf(SyncCrypto.hash("a")), tombs())
        assertEquals(listOf("a", "d", "c"), texts())
        // Re-pinning clears the tombstone and stamps pinnedAt later than the tombstone's time.
        val tomb = repo.pinState(0).unpinned[0].at
        repo.pin(clip("a"))
        assertTrue(tombs().isEmpty())
        assertTrue(repo.pinned.value[0].pinnedAt!! > tomb)
        // Deleting an unpinned clip leaves no tombstone. Deleting pinned "b" leaves one.
        repo.delete(clip("d"))
        assertTrue(tombs().isEmpty())
        repo.delete(repo.pinned.value.first { it.text == "b" })
        assertEquals(listOf(SyncCrypto.hash("b")), tombs())
        assertEquals(listOf("a"), repo.pinned.value.map { it.text })
        assertEquals(listOf("c"), texts())
        assertEquals(5, changes)
        // A second instance made through the private constructor reads from storage. Equal pin
        // state and history show that every change was saved.
        val reloaded = ClipRepository::class.java.getDeclaredConstructor(Context::class.java)
            .apply { isAccessible = true }.newInstance(app)
        assertEquals(listOf(repo.pinState(0), repo.history.value), listOf(reloaded.pinState(0), reloaded.history.value))
    }

    @Test fun movePinnedAndVisibleLists() {
        listOf("a", "b", "c").forEach { repo.record(it); repo.pin(clip(it)) }
        // Pins start as c, b, a. movePinned(0, 2) moves c to index 2, giving b, a, c.
        // movePinned(0, 3) points past the end and leaves that order unchanged.
        repo.movePinned(0, 2)
        repo.movePinned(0, 3)
        assertEquals(listOf("b", "a", "c"), repo.pinned.value.map { it.text })
        // visiblePinned filters pins by text and ignores case.
        assertEquals(listOf("a"), repo.visiblePinned("A").map { it.text })
        (1..7).forEach { repo.record("Clip $it") }
        // displayLimit 5 caps the unfiltered list, and a blank query counts as no filter. A real
        // query returns all 7 matches, past the limit.
        prefs.set(prefs.displayLimit, 5)
        assertEquals((7 downTo 3).map { "Clip $it" }, repo.visibleHistory(" ").map { it.text })
        assertEquals(7, repo.visibleHistory("clip").size)
    }
}
