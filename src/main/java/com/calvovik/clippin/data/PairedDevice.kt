/*
 * Serializable device record that stores its key as Base64 text.
 */
package com.calvovik.clippin.data

import android.util.Base64
import kotlinx.serialization.Serializable

@Serializable
data class PairedDevice(
    val id: String,
    val name: String,
    val keyBase64: String,
    val lastSeen: Double? = null,
    val platform: String? = null,
    val enabled: Boolean = true
) {
    /**
     * Decodes keyBase64 on every access, so each read returns a new array; invalid Base64 makes
     * decode throw IllegalArgumentException.
     */
    val key: ByteArray
        get() = Base64.decode(keyBase64, Base64.NO_WRAP)
}
