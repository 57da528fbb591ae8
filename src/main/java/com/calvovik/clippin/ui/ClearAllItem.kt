/*
 * Renders a full-width button below the history list; its click only sets confirmClear to true, so
 * clearing waits on whatever reads that flag.
 */
package com.calvovik.clippin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.HistoryFooter(confirmClear: MutableState<Boolean>) {
    // The 12dp top padding spaces the button from the item above.
    TextButton(
        onClick = { confirmClear.value = true },
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
    ) { clearButtonLabel() }
}
