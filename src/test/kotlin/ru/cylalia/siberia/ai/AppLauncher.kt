package ru.cylalia.siberia.ai

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

private val NATIVE_GRAPHICS = System.getProperty("os.name").orEmpty().startsWith("Linux") &&
    System.getProperty("os.arch") in setOf("amd64", "x86_64")

/** Robolectric with native graphics where its native runtime exists (linux x86_64), the default elsewhere. */
class LauncherRunner(k: Class<*>) :
    RobolectricTestRunner(k.also { if (NATIVE_GRAPHICS) System.setProperty("robolectric.graphicsMode", "NATIVE") })

/**
 * Starts the app for a person to look at; not a test (surefire's name patterns skip it), it runs only
 * when named (README). The portal stand-in on the configured port, the real SiberiaAiApp and
 * MainActivity under Robolectric; prints the first screen's texts and, on linux x86_64, saves it as
 * target/app-start.png.
 */
@RunWith(LauncherRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {
    @get:Rule val standIn = StandIn()
    @get:Rule val compose = createEmptyComposeRule()

    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @Test
    fun start() {
        println("App: ${RuntimeEnvironment.getApplication().javaClass.name}, portal stand-in: ${BuildConfig.API_BASE_URL}")
        standIn.launch().use { scenario ->
            compose.waitUntil(20_000) { texts().isNotEmpty() }
            compose.waitForIdle()
            println("The first screen shows:")
            texts().forEach { println("  $it") }
            if (!NATIVE_GRAPHICS) return println("(no PNG: Robolectric's native graphics run on linux x86_64 only)")
            // captureToImage() times out under Robolectric: every window root is drawn onto one bitmap.
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                for (v in windowRoots()) {
                    if (!v.isShown || v.width == 0) continue
                    val loc = IntArray(2).also { v.getLocationOnScreen(it) }
                    canvas.save(); canvas.translate(loc[0].toFloat(), loc[1].toFloat()); v.draw(canvas); canvas.restore()
                }
                val png = File("target/app-start.png").absoluteFile
                png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Saved $png")
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun windowRoots(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val instance = wmg.getMethod("getInstance").invoke(null)
        return ArrayList(wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>)
    }
}
