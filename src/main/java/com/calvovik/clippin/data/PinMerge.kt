package com.calvovik.clippin.data

// Pure implementation of the pin-sync merge: it takes the current LOCAL pinned/history/unpinned
// plus a REMOTE PinState and returns the merged result, performing NO I/O. A clip is matched by
// its text, so it resolves to ONE pinned entry. The caller supplies [hash] so this stays
// decoupled from crypto.
//
// Unpin-wins invariant: a remote pin whose tombstone is as new or newer is skipped, so no remote
// entry can resurrect a clip whose fresher unpin exists.
object PinMerge {

    // Tombstone LRU cap.
    const val TOMBSTONE_LIMIT = 200

    // Minimum stamp increment when a stamp must step past a tie.
    const val TICK = 0.001

    data class Result(
        val pinned: List<Clip>,
        val history: List<Clip>,
        val unpinned: Map<String, Double>,
        // True iff LOCAL state changed (pinned/history/unpinned).
        val changed: Boolean,
        // Remote pins dropped because maxPinned was already reached.
        val skippedForLimit: Int,
    )

    fun merge(
        pinned: List<Clip>,
        history: List<Clip>,
        unpinned: Map<String, Double>,
        remote: PinState,
        hash: (String) -> String,
        maxPinned: Int,
        maxHistory: Int,
    ): Result {
        var pinnedList = pinned.toMutableList()
        var historyList = history
        var tombs = unpinned.toMutableMap()
        var changed = false
        var skipped = 0

        // 1. Incoming tombstones: take the newer stamp per hash; an unpinned clip returns to history.
        for (tomb in remote.unpinned) {
            val prior = tombs[tomb.hash]
            // Only a strictly newer stamp counts as a change; an equal stamp leaves the tombstone
            // untouched.
            if (prior == null || tomb.at > prior) { tombs[tomb.hash] = tomb.at; changed = true }
            val idx = pinnedList.indexOfFirst { hash(it.text) == tomb.hash }
            // A tie removes the local pin; a missing pinnedAt counts as 0.0, so it always loses.
            if (idx >= 0 && (pinnedList[idx].pinnedAt ?: 0.0) <= tomb.at) {
                val gone = pinnedList.removeAt(idx)
                if (historyList.none { it.text == gone.text }) {
                    // The clip goes to the front of history; take(maxHistory) then drops the
                    // oldest entries.
                    historyList = (listOf(gone.copy(pinnedAt = null)) + historyList).take(maxHistory)
                }
                changed = true
            }
        }

        // 2. Incoming pins: strictly-newer wins; respect the unpinned set. Newest first, so the
        // cap keeps the newest pins.
        val added = mutableListOf<Clip>()
        for (entry in remote.pins.sortedByDescending { it.pinnedAt }) {
            val h = hash(entry.text)
            val tomb = tombs[h]
            // Tombstones merged in step 1 apply here too.
            if (tomb != null && tomb >= entry.pinnedAt) continue   // unpin wins the tie
            val idx = pinnedList.indexOfFirst { it.text == entry.text }
            if (idx >= 0) {
                // A clip already pinned only updates its stamp and never counts toward maxPinned.
                if ((pinnedList[idx].pinnedAt ?: 0.0) < entry.pinnedAt) {
                    pinnedList[idx] = pinnedList[idx].copy(pinnedAt = entry.pinnedAt)
                    changed = true
                }
                continue
            }
            // The cap counts existing pins plus this round's additions; with maxPinned 3, two
            // pinned and one added, further new pins are skipped.
            if (pinnedList.size + added.size >= maxPinned) { skipped += 1; continue }
            // Create OR promote + MOVE (not copy) out of history.
            val fromHist = historyList.firstOrNull { it.text == entry.text }
            historyList = historyList.filter { it.text != entry.text }
            added.add((fromHist ?: Clip(text = entry.text, createdAt = entry.pinnedAt))
                .copy(pinnedAt = entry.pinnedAt))
            // Reached only when the tombstone is older than this pin, per the check above.
            tombs.remove(h)   // remote pin supersedes the older tombstone
            changed = true
        }
        /**
         * Added pins go ahead of existing ones, newest first.
         */
        pinnedList.addAll(0, added)

        return Result(pinnedList, historyList, trim(tombs), changed, skipped)
    }

    // Pin stamp steps +TICK only when a tombstone ties/exceeds `now`, so it stays strictly
    // newer than the tomb.
    fun pinStamp(now: Double, tombstone: Double?): Double =
        if (tombstone != null && tombstone >= now) tombstone + TICK else now

    // Unpin stamp steps +TICK only when the pin stamp ties/exceeds `now`, so it stays strictly
    // newer than the pin.
    fun unpinStamp(now: Double, pinnedAt: Double?): Double =
        if (pinnedAt != null && pinnedAt >= now) pinnedAt + TICK else now

    // LRU: keep the most-recent TOMBSTONE_LIMIT tombstones, ordered by timestamp desc.
    fun trim(tombs: Map<String, Double>): Map<String, Double> {
        // At or below the cap the input map is returned unchanged.
        if (tombs.size <= TOMBSTONE_LIMIT) return tombs
        return tombs.entries
            .sortedByDescending { it.value }
            .take(TOMBSTONE_LIMIT)
            .associate { it.key to it.value }
    }
}
