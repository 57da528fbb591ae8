/*
 * Checks PinMerge.merge, which folds a remote PinState of pins and unpin tombstones into the local
 * pinned clips, history and tombstone map. It returns the merged lists, the tombstone map and a
 * changed flag. The helper hashes text as "#" plus the text and passes the fixed numbers 3 and 10.
 * Also covered are the stamp helpers, tombstone trimming, and ClipRepository.mergePins reporting
 * pins that did not fit.
 */
package com.calvovik.clippin.data

import com.calvovik.clippin.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PinMergeTest : AppTest() {
    private fun merge(
        pinned: List<Clip> = emptyList(),
        history: List<Clip> = emptyList(),
        tombs: Map<String, Double> = emptyMap(),
        pins: List<PinEntry> = emptyList(),
        unpins: List<PinTombstone> = emptyList(),
    ) = PinMerge.merge(pinned, history, tombs, PinState(pins, unpins), { "#$it" }, 3, 10)

    /**
     * Pairs each merged pin's text with its pinnedAt, so order and stamps are checked together.
     */
    private fun PinMerge.Result.texts() = pinned.map { it.text to it.pinnedAt }

    @Test
    fun anUnpinWinsATie() {
        // An unpin at the same time as the pin (5.0) wins: the clip returns to history with
        // pinnedAt cleared.
        val unpinned = merge(pinned = listOf(Clip(text = "a", pinnedAt = 5.0)), unpins = listOf(PinTombstone("#a", 5.0)))
        assertEquals(emptyList<Any>(), unpinned.pinned)
        assertEquals("a", unpinned.history.single().text)
        assertNull(unpinned.history.single().pinnedAt)
        assertTrue(unpinned.changed)
        // A remote pin tied at 7.0 with both a local and a remote tombstone is not added, and
        // nothing counts as changed.
        val skipped = merge(tombs = mapOf("#b" to 7.0), pins = listOf(PinEntry("b", 7.0)), unpins = listOf(PinTombstone("#b", 7.0)))
        assertEquals(emptyList<Any>(), skipped.pinned)
        assertFalse(skipped.changed)
        // The cases fit taking the larger of the first argument and the second plus 0.001: 7 and 7
        // give 7.001, 6 and 5 give 6, and 8 and 9 give 9.001.
        assertEquals(7.001, PinMerge.pinStamp(7.0, 7.0), 1e-9)
        assertEquals(6.0, PinMerge.pinStamp(6.0, 5.0), 1e-9)
        assertEquals(9.001, PinMerge.unpinStamp(8.0, 9.0), 1e-9)
    }

    @Test
    fun newerPinsWinAndMoveOutOfHistory() {
        // "b" sits in history with a local tombstone at 1.0. The remote pin at 2.0 is newer, so
        // "b" moves to pinned keeping its id, and its tombstone is dropped.
        val fromHistory = Clip(text = "b", origin = "Notes")
        val newer = merge(
            pinned = listOf(Clip(text = "a", pinnedAt = 5.0)), history = listOf(fromHistory),
            tombs = mapOf("#b" to 1.0), pins = listOf(PinEntry("a", 9.0), PinEntry("b", 2.0)),
        )
        assertEquals(listOf("b" to 2.0, "a" to 9.0), newer.texts())
        assertEquals(fromHistory.id, newer.pinned.first().id)
        assertEquals(emptyList<Any>(), newer.history)
        assertEquals(emptyMap<String, Double>(), newer.unpinned)
        // A newer remote stamp on a clip already pinned raises pinnedAt from 5.0 to 9.0 and counts
        // as a change. An older stamp (3.0) is ignored.
        val stampOnly = merge(pinned = listOf(Clip(text = "a", pinnedAt = 5.0)), pins = listOf(PinEntry("a", 9.0)))
        assertEquals(listOf("a" to 9.0), stampOnly.texts())
        assertTrue(stampOnly.changed)
        val older = merge(pinned = listOf(Clip(text = "a", pinnedAt = 5.0)), pins = listOf(PinEntry("a", 3.0)))
        assertEquals(listOf("a" to 5.0), older.texts())
        assertFalse(older.changed)
    }

    @Test
    fun pinsPastTheLimitAreSkippedAndCounted() {
        val repo = ClipRepository.get(RuntimeEnvironment.getApplication())
        repo.record("mine")
        repo.pin(repo.history.value.single())
        // One local pin plus four remote pins exceed the limit of 3. The two newest remote pins
        // are kept ahead of "mine", and the two oldest are counted in lastEvent.
        val remote = listOf(PinEntry("old", 1.0), PinEntry("newest", 4.0), PinEntry("new", 3.0), PinEntry("oldest", 0.5))
        assertTrue(repo.mergePins(PinState(remote, emptyList())))
        assertEquals(listOf("newest", "new", "mine"), repo.pinned.value.map { it.text })
        assertEquals("2 pinned clips from another device didn't fit — the pin limit here is 3", repo.lastEvent.value)
    }

    @Test
    fun tombstonesKeepTheNewestTwoHundred() {
        // There are 200 tombstones stamped 1 to 200, plus a new one at 500. The result stays at
        // TOMBSTONE_LIMIT, keeps "#new" and drops the oldest, "#1". trim leaves exactly 200
        // unchanged.
        val old = (1..200).associate { "#$it" to it.toDouble() }
        val merged = merge(tombs = old, unpins = listOf(PinTombstone("#new", 500.0)))
        assertEquals(PinMerge.TOMBSTONE_LIMIT, merged.unpinned.size)
        assertEquals(500.0, merged.unpinned["#new"])
        assertFalse("#1" in merged.unpinned)
        assertEquals(old, PinMerge.trim(old))
    }
}
