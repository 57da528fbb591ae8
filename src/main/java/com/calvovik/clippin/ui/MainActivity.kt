/*
 * Builds the app's Compose UI and starts its background services. onCreate gets the ClipRepository
 * and Prefs, then sets content whose MaterialTheme follows the collected Prefs.theme value, so a
 * theme change recomposes with the new colour scheme. ClipPinApp shows one of two screens, chosen
 * by a remembered Screen value that each screen's callback changes. After setContent, onCreate
 * starts the sync and bubble services when their settings are on, and refreshes QuickAccess.
 */
package com.calvovik.clippin.ui

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.calvovik.clippin.data.AppTheme
import com.calvovik.clippin.data.ClipRepository
import com.calvovik.clippin.data.Prefs
import com.calvovik.clippin.quick.ClipBubbleService
import com.calvovik.clippin.quick.QuickAccess
import com.calvovik.clippin.sync.SyncForegroundService

/** Launcher activity: the app in the theme that Prefs.theme picks, plus the background parts. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val repo = ClipRepository.get(this)
        val prefs = Prefs.get(this)
        setContent {
            val theme by prefs.theme.collectAsState()
            val dark = when (theme) {
                // SYSTEM masks the configuration's uiMode down to its night bits. For example, a
                // uiMode whose night bits equal UI_MODE_NIGHT_YES gives a dark scheme.
                AppTheme.SYSTEM -> resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
                AppTheme.LIGHT -> false
                AppTheme.DARK -> true
            }
            MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
                ClipPinApp(repo, prefs)
            }
        }
        // These settings are read once per onCreate and are not observed, so turning one on later
        // does not start its service here.
        if (repo.syncEnabled) SyncForegroundService.start(this)
        if (prefs.bubbleEnabled.value) ClipBubbleService.start(this)
        QuickAccess.refresh(this)
    }
}

@Composable
fun ClipPinApp(repository: ClipRepository, prefs: Prefs) {
    // remember, unlike rememberSaveable, keeps no saved state, so a recreated activity opens on
    // CLIPS again.
    var screen by remember { mutableStateOf(Screen.CLIPS) }
    when (screen) {
        Screen.CLIPS -> ClipsScreen(
            repo = repository,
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
