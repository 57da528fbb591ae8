package com.calvovik.clippin.sync

import kotlinx.serialization.Serializable

/**
 * One device of a roster: its id, name, base64 key, platform and when it was last seen.
 */
@Serializable
data class SyncDevicePayload(
    val id: String,
    val name: String,
    val key: String,
    val platform: String? = null,
    val lastSeen: Double? = null,
)
