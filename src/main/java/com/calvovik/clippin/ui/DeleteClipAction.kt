/*
 * Binds one clip to the repository so a delete click removes it through a no-argument call.
 */
package com.calvovik.clippin.ui

import com.calvovik.clippin.data.Clip
import com.calvovik.clippin.data.ClipRepository

// Click handler that deletes the clip.
internal class DeleteClipAction(
    private val repo: ClipRepository,
    private val clip: Clip,
) : () -> Unit {
    override fun invoke() {
        repo.delete(clip)
    }
}
