package com.calvovik.clippin.data

/** Row spacing choices: label, vertical padding and font size. */
enum class RowDensity(
    val label: String,
    val verticalPadding: Int,
    val fontSize: Int
) {
    /**
     * Padding and font size both grow from compact to roomy.
     */
    COMPACT("Compact", 6, 13),
    STANDARD("Standard", 10, 14),
    ROOMY("Roomy", 14, 16);
}
