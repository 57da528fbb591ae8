package com.calvovik.clippin.data

/**
 * Palette of solid colours a bubble can take.
 *
 * Each colour ships two swatches:
 *  - [hex] — the fill.
 *  - [edgeHex] — a tone of the same hue, used for the bubble's rim.
 */
enum class BubbleColor(val hex: String, val edgeHex: String, val label: String) {
    // Accents.
    INDIGO("#454FDB", "#8E9BF5", "Indigo"),
    /**
     * All values are #RRGGBB with no alpha. For accents, edgeHex is a lighter tone than hex.
     */
    BLUE("#1D6FD0", "#79B2F0", "Blue"),
    TEAL("#0E8A7D", "#4FD1C5", "Teal"),
    GREEN("#2E7D32", "#81C784", "Green"),
    AMBER("#B7791F", "#F0C36D", "Amber"),
    ORANGE("#C2570C", "#F5A35C", "Orange"),
    CRIMSON("#B3352B", "#F0837A", "Crimson"),
    PURPLE("#6A2FA0", "#B98CE0", "Purple"),
    PINK("#B3306E", "#F08AB6", "Pink"),

    // Neutrals / grayscale.
    GRAPHITE("#2C2C2E", "#5A5A5E", "Graphite"),
    /**
     * Rims always differ from the fill: lighter for GRAPHITE and BLACK, darker for WHITE.
     */
    BLACK("#000000", "#4A4A4A", "Black"),
    WHITE("#FFFFFF", "#C7C7CC", "White"),

    // Pastels — pale fills for a soft look.
    CREAM("#F5EFE0", "#D9CDB2", "Cream"),
    MIST("#E8EDF5", "#B9C6DA", "Mist"),
    BLUSH("#FBE4EC", "#E8B4C8", "Blush"),
    MINT("#E1F4EC", "#A9D9C4", "Mint"),
    SILVER("#D8D8DC", "#AFAFB4", "Silver"),
}
