package com.calvovik.clippin.ui

/** State held while a pin is being dragged. */
internal data class PinDrag(
    val id: String,
    val origin: Int,        // index the pin started from
    val translation: Float, // drag distance beyond that origin
    val target: Int,        // index currently shown for it
)
