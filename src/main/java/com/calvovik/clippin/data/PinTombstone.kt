/*
 * A PinTombstone pairs a hash with a Double value, at.
 */
package com.calvovik.clippin.data

data class PinTombstone(val hash: String, val at: Double)
