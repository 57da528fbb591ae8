package com.calvovik.clippin.ui

import androidx.compose.runtime.MutableState
import com.calvovik.clippin.data.Clip

// Click handler that opens the detail view for the clip.
internal class ShowDetailAction(
    private val clip: Clip,
    private val detail: MutableState<Clip?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any clip already set here, so the last click wins.
        detail.value = clip
    }
}
