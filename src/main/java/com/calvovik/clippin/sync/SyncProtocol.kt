package com.calvovik.clippin.sync

import kotlinx.serialization.json.Json

object SyncProtocol {
    const val VERSION = 3
    const val SERVICE_TYPE = "_clippin._tcp"
    /**
     * 1 shl 20 = 1,048,576 bytes, one MiB per frame.
     */
    const val MAX_FRAME_BYTES = 1 shl 20
    const val PBKDF2_ROUNDS = 200_000

    /** Fixed salt used when deriving the pairing key. */
    val PAIRING_SALT = "clippin-pair-v1".toByteArray()

    /**
     * Tolerant decoding: unknown keys are ignored, and defaults and null
     * optionals are omitted on encode.
     */
    val json = Json {
        // Extra fields from a peer are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        encodeDefaults = false
        explicitNulls = false
    }
}
