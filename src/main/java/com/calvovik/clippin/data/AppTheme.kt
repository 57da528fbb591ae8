package com.calvovik.clippin.data

/** App-wide light/dark mode. */
enum class AppTheme {
    SYSTEM,
    LIGHT,
    DARK;

    /**
     * Display text only; SYSTEM follows the device setting.
     */
    val label: String
        get() = when (this) {
            SYSTEM -> "Match system"
            LIGHT -> "Light"
            DARK -> "Dark"
        }
}
