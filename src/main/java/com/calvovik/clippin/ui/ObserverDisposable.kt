/*
 * Ends a disposable effect by detaching the given lifecycle observer from the owner's lifecycle
 * when the effect leaves composition or restarts.
 */
package com.calvovik.clippin.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Disposable that removes the observer on dispose.
class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
