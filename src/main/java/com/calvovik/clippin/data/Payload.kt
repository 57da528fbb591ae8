/*
 * Bundles pinned clips, clip history and unpin tombstones into one serializable record.
 */
package com.calvovik.clippin.data

import kotlinx.serialization.Serializable

/**
 * Empty defaults let decoding succeed when a field is absent.
 */
@Serializable
data class Payload(
    val pinned: List<Clip> = emptyList(),
    val history: List<Clip> = emptyList(),
    // Unpin tombstones (hash → unpinnedAt).
    val unpinned: Map<String, Double> = emptyMap(),
)
