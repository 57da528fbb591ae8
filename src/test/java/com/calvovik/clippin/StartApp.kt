/*
 * Provides a way to run the app under Robolectric: the activity built there exposes a composable
 * through its content property, which a desktop test scene then shows. All output comes from the
 * settled scene, as a capture of the root and a walk of its semantics tree.
 */
package com.calvovik.clippin

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import com.calvovik.clippin.ui.MainActivity
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity the way Android does (under Robolectric), renders what its
 * setContent gave in a phone-sized desktop Compose scene, writes target/screen.png and prints
 * the screen's texts. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun start() = runDesktopComposeUiTest(width = 412, height = 892) {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = checkNotNull(activity.content) { "MainActivity set no content" }
        setContent { content() }
        // Lets composition and layout settle, so the capture and the text dump see the finished
        // screen.
        waitForIdle()
        // mkdirs creates target/ when it is missing, since ImageIO.write does not create
        // directories.
        val png = File("target/screen.png").apply { parentFile.mkdirs() }
        ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", png)
        println("Screen written to ${png.absolutePath}; its texts:")
        // Depth-first walk: plain texts are indented, field contents are marked [field], and
        // content descriptions are wrapped in parentheses.
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [field] " + it.text) }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  (" + it + ")") }
            node.children.forEach(::walk)
        }
        // The unmerged tree keeps each node's own properties, so texts merged into a parent still
        // print under their own nodes.
        walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }
}
