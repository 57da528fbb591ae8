package com.calvovik.clippin.data

/**
 * The live pins plus the un-pin tombstones.
 */
data class PinState(val pins: List<PinEntry>, val unpinned: List<PinTombstone>)
