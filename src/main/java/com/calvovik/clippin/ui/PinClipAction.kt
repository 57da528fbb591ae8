/*
 * Turns a pin click into a repository call, then either refreshes quick access or reports the
 * failure in a snackbar.
 */
package com.calvovik.clippin.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import com.calvovik.clippin.data.Clip
import com.calvovik.clippin.data.ClipRepository
import com.calvovik.clippin.quick.QuickAccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Pins the clip; when the pin list is full, shows a snackbar instead.
internal class PinClipAction(
    private val repo: ClipRepository,
    private val clip: Clip,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val pinLimit: State<Int>,
) : () -> Unit {
    /**
     * showSnackbar suspends until the snackbar is dismissed, so it runs in a coroutine on scope
     * instead of inside the click.
     */
    override fun invoke() {
        // A false result from pin is read as a full list; pinLimit is read when the coroutine
        // builds the message.
        if (repo.pin(clip)) {
            QuickAccess.refresh(context)
        } else scope.launch { snackbar.showSnackbar("Pin list is full (${pinLimit.value})") }
    }
}
