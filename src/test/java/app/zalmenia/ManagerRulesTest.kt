/*
 * Runs the game performance manager and the Shizuku shell wrapper on the test phone. It checks
 * what executeShell returns in each outcome. It also checks that applyGameSettings writes the
 * overlay first, writes a game mode only when performance mode is set, and returns false at a
 * failed write. Written settings land as files under the folder that shizuku.state names.
 */
package app.zalmenia

import com.ralbevio.tuner.AppTest
import device.Phone
import kotlinx.coroutines.runBlocking
import model.GameSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class ManagerRulesTest : AppTest() {
    /**
     * Blocks on the suspending call for one package with downscale 0.5 and 30 fps, so only the
     * performance flag varies.
     */
    private fun apply(performanceMode: Boolean) = runBlocking {
        GamePerformanceManager.instance.applyGameSettings(GameSettings("com.example.game", false, 0.5f, 30, performanceMode))
    }

    @Test
    fun executeShellGivesStdoutOnSuccessStderrOnFailureAndTheMessageOfAnException() {
        // No binder has arrived before the service starts, so the call fails with this message and
        // runs nothing.
        assertEquals(Pair(false, "binder haven't been received"), ShizukuManager.instance.executeShell("true"))
        Phone.startShizuku(granted = true)
        assertEquals(Pair(true, "out\n"), ShizukuManager.instance.executeShell("echo out; echo err >&2"))
        assertEquals(Pair(false, "err\n"), ShizukuManager.instance.executeShell("echo out; echo err >&2; exit 3"))
    }

    @Test
    fun applyGameSettingsAsksForPerformanceModeOnlyWhenSet() {
        Phone.startShizuku(granted = true)
        assertEquals(true, apply(performanceMode = false))
        // Only the first entry is checked: mode 2 with angle=0, since isAngleEnabled is false.
        assertEquals("mode=2,angle=0", state("game_overlay", "com.example.game").readText().substring(0, 14))
        assertFalse(state("game_mode", "com.example.game").exists())
    }

    @Test
    fun applyGameSettingsStopsWithFalseAtAFailedOverlayWrite() {
        Phone.startShizuku(granted = true)
        // With shizuku.state pointing at a plain file, no folder can be made under it, so the
        // first write fails.
        System.setProperty("shizuku.state", temp.newFile().path)
        assertEquals(false, apply(performanceMode = true))
        val commands = ShadowLog.getLogsForTag("ShizukuManager").map { it.msg }.filter { it.startsWith("Executing") }
        // single proves that no command ran after the failed overlay write.
        assertTrue(commands.single().startsWith("Executing shell command: device_config put game_overlay"))
    }
}
