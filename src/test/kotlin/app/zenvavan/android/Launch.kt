package app.zenvavan.android

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import stubs.shizuku.ShizukuServer

/**
 * Starts the app the way Android would, under Robolectric: the launcher entry of the manifest opens
 * AppActivity; each service the app starts is created and started (Robolectric only records the
 * intent); the main looper runs for -Dlaunch.seconds so that peers can reach the app over
 * loopback; then the screen is saved to target/launch.png. Run: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class Launch {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Host.prepare()
        Host.phone(app)
        // The app's log goes to the console, as adb logcat would show it.
        ShadowLog.stream = System.out
        // -Dlaunch.engine=adbd or shizuku: the engine's way in, through its stand-in: Wireless debugging, paired
        // earlier and on (on Wi-Fi), or Shizuku with the app allowed.
        val engineWay = when (System.getProperty("launch.engine")) {
            "adbd" -> pairedAdbd(app).also { developerOptionsOnWifi(app, wirelessDebugging = true) }
            "shizuku" -> ShizukuServer(app, allowed = true)
            else -> null
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(AppActivity::class.java, launch).setup().get()
        // What Settings shows as the pairing code, for a peer on this machine to pair with.
        println("Pairing code: " + activity.state.codeDisplay)
        val until = System.nanoTime() + Duration.ofSeconds(System.getProperty("launch.seconds", "5").toLong()).toNanos()
        while (System.nanoTime() < until) {
            Host.startServices(app)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        engineWay?.close()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
