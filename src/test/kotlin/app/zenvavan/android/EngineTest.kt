package app.zenvavan.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The engine: its link to the running service, its start, and the jobs it does for the app and the peers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class EngineTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val stand = G1Rule()

    private val engines = ArrayList<app.zenvavan.android.engine.EngineUserService>()

    @After
    fun stop() {
        engines.forEach { it.stop() }
        Host.stopServices()
    }

    @Test
    fun theEngineLinksAndHomeShowsAudioReady() {
        val service = openApp()
        PeerLink("d1").pair(service.prefs.pairingKey).use { peer ->
            peer.next("hello")
            compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("audio not ready", substring = true).assertExists() }.isSuccess }
            engines += startEngine(service)
            compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("audio ready", substring = true).assertExists() }.isSuccess }
            val status = peer.next("status")
            assert(status.getBoolean("engine"))
        }
    }
}
