package com.calvovik.clippin.data

/** Outline style drawn around a bubble. [AUTO] uses the colour's own edge
 *  shade; LIGHT/DARK force a white/black ring. */
enum class BubbleBorder(val label: String) {
    AUTO("Auto"),
    LIGHT("Light"),
    DARK("Dark");

    /** Edge-ring hex for this style against [colour]. */
    fun hex(colour: BubbleColor): String = when (this) {
        AUTO -> colour.edgeHex
        LIGHT -> "#FFFFFF"
        DARK -> "#000000"
    }
}
