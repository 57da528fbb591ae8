/*
 * Bundles one clip with everything copyClip needs into a reusable no-argument handler that a list
 * row can use as onClick.
 */
package com.calvovik.clippin.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import com.calvovik.clippin.data.Clip
import com.calvovik.clippin.data.ClipRepository
import kotlinx.coroutines.CoroutineScope

// Click handler that copies the clip.
internal class CopyClipAction(
    private val clip: Clip,
    private val context: Context,
    private val repo: ClipRepository,
    private val scope: CoroutineScope,
    private val moveToTop: State<Boolean>,
    private val copyFeedback: State<Boolean>,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    /**
     * The State holders go through unread, so copyClip sees settings as they are at click time;
     * clip moves to the last argument.
     */
    override fun invoke() = copyClip(context, repo, scope, moveToTop, copyFeedback, snackbar, clip)
}
