// Stand-in for androidx.compose.ui.platform.LocalContext, which only Compose's Android artifacts
// hold: the composition local through which composables reach the Android Context.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
