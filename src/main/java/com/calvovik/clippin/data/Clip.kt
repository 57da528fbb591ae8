/*
 * Serializable text record; id defaults to a random UUID and createdAt to the current epoch time
 * in fractional seconds.
 */
package com.calvovik.clippin.data

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class Clip(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val createdAt: Double = System.currentTimeMillis() / 1000.0,
    val origin: String? = null,
    val pinnedAt: Double? = null
)
