package com.calvovik.clippin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.calvovik.clippin.data.ClipRepository
import com.calvovik.clippin.data.Prefs

@Composable
fun ClipPinApp(repository: ClipRepository, prefs: Prefs) {
    // Held only in remembered state, so it is not saved across configuration changes and always
    // starts at CLIPS; there is no back stack.
    var screen by remember { mutableStateOf(Screen.CLIPS) }
    when (screen) {
        Screen.CLIPS -> ClipsScreen(
            repository = repository,
            prefs = prefs,
            onOpenSettings = { screen = Screen.SETTINGS },
        )
        Screen.SETTINGS -> SettingsScreen(
            repository = repository,
            prefs = prefs,
            onBack = { screen = Screen.CLIPS },
        )
    }
}
