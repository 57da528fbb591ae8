/*
 * Five tabs, each holding a fixed label string.
 */
package com.calvovik.clippin.ui

internal enum class Tab(val label: String) {
    HISTORY("History"),
    CAPTURE("Capture"),
    APPEARANCE("Appearance"),
    SYNC("Sync"),
    ABOUT("About"),
}
