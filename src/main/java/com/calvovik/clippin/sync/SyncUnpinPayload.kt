/*
 * Serializable unpin event naming a clip by hash, with its at value.
 */
package com.calvovik.clippin.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncUnpinPayload(
    val hash: String,
    val at: Double,
)
