/*
 * Shows the list's placeholder text, choosing a nothing-copied or a no-match message from the
 * current search query.
 */
package com.calvovik.clippin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.EmptyClipsMessage(query: MutableState<String>) {
    // A query of only whitespace counts as blank, so "  " still gives Nothing copied yet; any
    // other query is quoted raw, spaces included.
    val message =
        if (query.value.isBlank()) "Nothing copied yet"
        else "No clips match \"${query.value}\""
    Text(
        message,
        Modifier
            .fillMaxWidth()
            .padding(32.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
