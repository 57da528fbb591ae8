package com.calvovik.clippin.data

/**
 * Palette of built-in bubble icon glyphs.
 */
enum class BubbleIcon(val glyph: String, val label: String) {
    CLIPBOARD("📋", "Clipboard"),
    PIN("📌", "Pin"),
    /**
     * Glyphs are strings: "✂️" and "🗒️" carry a variation selector after the base symbol.
     */
    SCISSORS("✂️", "Scissors"),
    STAR("⭐", "Star"),
    NOTE("🗒️", "Note"),
    DOT("●", "Dot"),
}
