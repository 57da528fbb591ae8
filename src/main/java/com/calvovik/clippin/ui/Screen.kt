/*
 * Names the two screens that ClipPinApp switches between.
 */
package com.calvovik.clippin.ui

internal enum class Screen { CLIPS, SETTINGS }
