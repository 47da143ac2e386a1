package cn.jalmeria.hbstart

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not part of `mvn test` (surefire's default includes don't match the name):
 *   mvn -q test -Dtest=RunApp [-Drun.seconds=8] [-Drun.screenshot=target/screenshots/run.png]
 * Starts the stand-in portal (stubs/) on a loopback port, points the app's base URL at it, runs
 * MainActivity for that long (main looper idled in real time) and draws its window to a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test fun run() {
        val seconds = System.getProperty("run.seconds", "8").toLong()
        val out = File(System.getProperty("run.screenshot", "target/screenshots/run.png"))
        println("RunApp: stand-in portal at ${Portal.server.baseUrl}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
            while (System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(50)
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                out.parentFile?.mkdirs()
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        println("RunApp: ran MainActivity for ${seconds}s, screenshot: ${out.absolutePath}")
    }
}
