package com.calvovik.clippin

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import com.calvovik.clippin.capture.ClipAccessibilityService
import com.calvovik.clippin.data.ClipRepository
import com.calvovik.clippin.data.Prefs
import com.calvovik.clippin.sync.SyncForegroundService
import com.calvovik.clippin.ui.MainActivity
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * Base of the Robolectric tests: the app's singletons outlive a test inside Robolectric's
 * sandbox, so each test starts them afresh on its own application, with no field focused.
 */
abstract class AppTest {
    @Before
    fun resetSingletons() {
        for ((type, field) in listOf(
            ClipRepository::class.java to "instance",
            Prefs::class.java to "instance",
            SyncForegroundService::class.java to "manager",
            ClipAccessibilityService::class.java to "instance",
        )) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        (ClipAccessibilityService.editableFocused as MutableStateFlow<Boolean>).value = false
    }
}

/** Starts MainActivity as Android does and shows what its setContent gave, phone-sized. */
@OptIn(ExperimentalTestApi::class)
fun runApp(block: suspend ComposeUiTest.(ActivityController<MainActivity>) -> Unit) =
    runDesktopComposeUiTest(width = 412, height = 892) {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val content = checkNotNull(controller.get().content)
        setContent { content() }
        block(controller)
    }
