package com.calvovik.clippin.data

// A remote pin: the clip text and when it was pinned.
data class PinEntry(
    val text: String,
    val pinnedAt: Double,
)
