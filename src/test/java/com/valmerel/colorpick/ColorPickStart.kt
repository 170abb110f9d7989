package com.valmerel.colorpick

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The start, as the platform does it: the Application named in the manifest, then MainActivity.
 * Waits for the ready home screen (its buttons), prints the screen's texts, saves target/start.png.
 * `mvn -q -Pstart test` runs only this; `mvn test` runs it with the rest.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w600dp-h1024dp-hdpi") // a tall screen, so the PNG shows the whole home screen
class ColorPickStart {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun homeScreenGetsReady() {
        val button = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
        rule.waitUntil(60_000) { rule.onAllNodes(button).fetchSemanticsNodes().size >= 4 }
        assertTrue(rule.activity.application is ColorPickApplication)
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println(texts.joinToString("\n", "--- home screen ---\n"))
        val view = rule.activity.window.decorView
        val png = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(png))
        val file = File("target/start.png")
        file.outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
