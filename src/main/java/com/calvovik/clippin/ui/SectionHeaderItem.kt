/*
 * Picks the header title and optional count subtitle for the clip list from the search query and
 * the history size.
 */
package com.calvovik.clippin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calvovik.clippin.data.Clip

@Composable
internal fun LazyItemScope.ClipsListHeader(
    query: MutableState<String>,
    history: State<List<Clip>>,
    displayLimit: State<Int>,
) {
    // The subtitle appears only with a blank query and more clips than the limit: 120 clips with
    // limit 50 gives showing 50 of 120.
    SectionHeader(
        if (query.value.isBlank()) "RECENT" else "RESULTS",
        if (query.value.isBlank() && history.value.size > displayLimit.value)
            "showing ${displayLimit.value} of ${history.value.size}"
        else null,
    )
}
