// Stand-in for androidx.activity.compose.setContent, which no registry serves outside Android's
// AAR packaging: it keeps the content on the activity, providing the activity as LocalContext and
// LocalLifecycleOwner, for the start command and the tests to render in a desktop Compose scene.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner

fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    this.content = {
        CompositionLocalProvider(LocalContext provides this, LocalLifecycleOwner provides this) {
            content()
        }
    }
}
