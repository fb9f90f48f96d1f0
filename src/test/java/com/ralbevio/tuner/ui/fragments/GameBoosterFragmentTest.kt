/*
 * Exercises the game booster screen end to end. It covers the setup status rows that a poll
 * refreshes as the phone changes, and the cards shown once the launcher and Shizuku are ready. It
 * also covers the game list built from installed games, and the per-game dialog whose apply writes
 * overlay and mode state and then hands off to the launcher. The advanced reset, the video guide
 * and the interstitial after a tap are covered too. The poll runs only while the fragment's view
 * exists, and idle(2000) moves the clock far enough for a poll to run.
 */
package com.ralbevio.tuner.ui.fragments

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.ralbevio.tuner.AppTest
import com.ralbevio.tuner.MainActivity
import com.ralbevio.tuner.R
import device.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class GameBoosterFragmentTest : AppTest() {
    /**
     * These helpers look views up through the activity, so they find the current fragment view's
     * ones.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Gives the resource id the drawable was made from, so status icons are compared by id.
     */
    private fun MainActivity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Returns only the rows the RecyclerView has laid out as children.
     */
    private fun MainActivity.rows() = findViewById<RecyclerView>(R.id.recyclerView).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /**
     * Idles after the click so the settings dialog exists before dialog() reads it.
     */
    private fun MainActivity.tapGame(index: Int = 0) = rows()[index].performClick().also { idle() }

    @Test
    fun statusRowsFollowThePhoneAtEachPollAndButtonsActInOrder() {
        val activity = start()
        // Nothing is installed yet, so each row shows its not-installed state and error icon. Each
        // button opens its store or community page.
        assertEquals("Game Launcher is not installed", activity.text(R.id.skuzaStatusText))
        assertEquals(R.drawable.error_circle_vd, activity.icon(R.id.skuzaStatusIcon))
        assertEquals("Shizuku is not installed", activity.text(R.id.shizukuStatusText))
        assertEquals("Install Shizuku", activity.text(R.id.installShizukuButton))
        activity.click(R.id.installSkuzaButton)
        assertEquals("https://play.google.com/store/apps/details?id=com.ralbevio.launcher", nextUrl(activity))
        activity.click(R.id.installShizukuButton)
        assertEquals("https://play.google.com/store/apps/details?id=moe.shizuku.privileged.api", nextUrl(activity))
        activity.click(R.id.telegramButton)
        assertEquals("https://go.app-links.example/telegram", nextUrl(activity))
        activity.click(R.id.discordButton)
        assertEquals("https://go.app-links.example/discord", nextUrl(activity))

        // Installing both apps changes nothing on screen until the next poll, which idle(2000)
        // lets run.
        Phone.install(Phone.LAUNCHER, "Game Launcher")
        Phone.install(Phone.SHIZUKU, "Shizuku")
        idle(2000)
        assertEquals("Game Launcher is installed", activity.text(R.id.skuzaStatusText))
        assertEquals(R.drawable.success_circle_vd, activity.icon(R.id.skuzaStatusIcon))
        assertFalse(activity.shown(R.id.installSkuzaButton))
        assertEquals("Shizuku is not running", activity.text(R.id.shizukuStatusText))
        // Once Shizuku is installed, its button starts the Shizuku app instead of its store page.
        activity.click(R.id.installShizukuButton)
        assertEquals(Phone.SHIZUKU, shadowOf(activity).nextStartedActivity.component!!.packageName)

        // Running without permission moves the row on to the permission state, relabels the
        // button, and makes its click open the permission dialog.
        Phone.startShizuku(granted = false)
        idle(2000)
        assertEquals("Shizuku permission is not granted", activity.text(R.id.shizukuStatusText))
        assertEquals("Grant permission", activity.text(R.id.installShizukuButton))
        activity.click(R.id.installShizukuButton)
        assertEquals("Shizuku permission required", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
    }

    @Test
    fun pollStopsWithTheViewAndStartsAgainWithTheNextOne() {
        val activity = start()
        // The fragment sits in the nav host's child manager, and detaching it destroys its view.
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
        val fragment = host.fragments.single()
        val oldText = activity.findViewById<TextView>(R.id.skuzaStatusText)
        host.beginTransaction().detach(fragment).commitNow()
        Phone.install(Phone.LAUNCHER, "Game Launcher")
        idle(2000)
        // The old view keeps its stale text: the poll stopped with the view, even though the
        // launcher was installed and time passed.
        assertEquals("Game Launcher is not installed", oldText.text)
        host.beginTransaction().attach(fragment).commitNow()
        idle()
        // Reattaching builds a new view and restarts the poll, and a zero idle is enough for its
        // first run to show the launcher.
        assertEquals("Game Launcher is installed", activity.text(R.id.skuzaStatusText))
    }

    @Test
    fun shizukuRequiredDialogRequestsPermissionAndThePollShowsItGranted() {
        Phone.install(Phone.LAUNCHER, "Game Launcher")
        Phone.install(Phone.SHIZUKU, "Shizuku")
        Phone.startShizuku(granted = false)
        val activity = start()
        activity.click(R.id.installShizukuButton)
        // After the positive button asks for permission, the next poll shows it granted.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(2000)
        assertEquals("Shizuku permission is granted", activity.text(R.id.shizukuStatusText))
    }

    @Test
    fun readyPhoneSwapsSetupCardsForReadyCardAndGameList() {
        readyPhone()
        val activity = start()
        // Once everything is ready, the setup and video cards hide and the ready card and game
        // list show.
        assertFalse(activity.shown(R.id.statusCard))
        assertFalse(activity.shown(R.id.videoGuideCard))
        assertTrue(activity.shown(R.id.readyCard))
        assertTrue(activity.shown(R.id.recyclerView))
    }

    @Test
    fun gameListShowsEachGameWithALauncherActivityOnceWithItsBadge() {
        // chess gets a second launcher activity, a game with no launcher activity is added, and a
        // non-game is added. Only game packages with a launcher activity get a row, and each gets
        // one, so the service and notes apps are absent and chess appears once. The first game
        // gets the supported badge, chess the unregistered one.
        readyPhone("com.mojang.minecraftpe", "com.example.chess")
        Phone.install("com.example.notes", "notes")
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val second = ComponentName("com.example.chess", "com.example.chess.Second")
        packageManager.addActivityIfNotPresent(second)
        packageManager.addIntentFilterForActivity(second, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        packageManager.installPackage(PackageInfo().apply {
            packageName = "com.example.service"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.service"; category = ApplicationInfo.CATEGORY_GAME }
        })
        val rows = start().rows().associate {
            it.findViewById<TextView>(R.id.rv_game_title).text.toString() to
                shadowOf(it.findViewById<ImageView>(R.id.rv_game_supported_image_view).drawable).createdFromResId
        }
        assertEquals(mapOf("minecraftpe" to R.drawable.ic_supported_badge, "chess" to R.drawable.ic_unregistered), rows)
    }

    @Test
    fun applyWritesOverlayAndModeThenLaunchesTheGameThroughTheLauncher() {
        readyPhone("com.mojang.minecraftpe")
        val activity = start()
        activity.tapGame()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Applying the dialog's untouched values writes two overlay entries joined by a colon:
        // mode 2 with ANGLE and renderer flags on, then mode 3 with them off, both at 0.7
        // downscale and 60 fps. It then sets performance mode, opens the launcher's start link for
        // the game and shows a toast.
        assertEquals(
            "mode=2,angle=1,opengles=1,skiagl=1,skiavk=1,vulkan=1,downscaleFactor=0.7,fps=60:" +
                "mode=3,angle=0,opengles=0,skiagl=0,skiavk=0,vulkan=0,downscaleFactor=0.7,fps=60\n",
            state("game_overlay", "com.mojang.minecraftpe").readText()
        )
        assertEquals("performance\n", state("game_mode", "com.mojang.minecraftpe").readText())
        assertEquals("skuzagamelauncher://startgame?packageName=com.mojang.minecraftpe", nextUrl(activity))
        assertEquals("Please click PLAY in the Game Launcher app", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun applyWithTheLauncherGoneShowsItsInstallDialogAndLaunchesNothing() {
        readyPhone("com.mojang.minecraftpe")
        val activity = start()
        activity.tapGame()
        val settings = dialog()
        // The launcher is removed after the dialog opens, so apply checks for it at click time.
        // Apply then shows the launcher's install dialog and launches nothing.
        shadowOf(activity.packageManager).deletePackage(Phone.LAUNCHER)
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Download", dialog().getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals(null, nextUrl(activity))
    }

    @Test
    fun applyToastsWhenShizukuHasStoppedOrTheSettingsFail() {
        readyPhone("com.mojang.minecraftpe")
        val activity = start()
        activity.tapGame()
        // Shizuku stops after the dialog opens, so apply only toasts that it isn't running.
        Phone.stopShizuku()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Shizuku is not running", ShadowToast.getTextOfLatestToast())
        Phone.startShizuku(granted = true)
        // With Shizuku back but the state path a plain file, the writes fail, so apply toasts the
        // failure and launches nothing.
        System.setProperty("shizuku.state", temp.newFile().path)
        activity.tapGame()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Could not apply the game settings", ShadowToast.getTextOfLatestToast())
        assertEquals(null, nextUrl(activity))
    }

    @Test
    fun advancedButtonResetsTheOverlayAndToastsTheResult() {
        readyPhone("com.mojang.minecraftpe")
        // An overlay file exists first, so the first reset has something to delete; the second
        // finds nothing and reports failure.
        val overlay = state("game_overlay", "com.mojang.minecraftpe").apply { parentFile!!.mkdirs(); writeText("mode=2") }
        val activity = start()
        activity.tapGame()
        dialog().findViewById<View>(R.id.advancedOptionsButton)!!.performClick()
        assertFalse(overlay.exists())
        assertEquals("Game overlay reset", ShadowToast.getTextOfLatestToast())
        dialog().findViewById<View>(R.id.advancedOptionsButton)!!.performClick()
        assertEquals("Could not reset the game overlay", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun videoGuideShowsAndRemovesThePlayer() {
        val activity = start()
        val container = activity.findViewById<FrameLayout>(R.id.videoContainer)
        // Watching adds a player view with an 8 px top margin, shows the open-in-YouTube button
        // and relabels the toggle. Toggling again removes the player and hides the button.
        activity.click(R.id.watchVideoButton)
        assertTrue(container.getChildAt(0) is YouTubePlayerView)
        assertEquals(8, (container.getChildAt(0).layoutParams as FrameLayout.LayoutParams).topMargin)
        assertTrue(activity.shown(R.id.openInYoutubeButton))
        assertEquals("Hide video", activity.findViewById<MaterialButton>(R.id.watchVideoButton).text)
        activity.click(R.id.openInYoutubeButton)
        assertEquals("https://www.youtube.com/watch?v=lwFgzGOd0Mo", nextUrl(activity))
        activity.click(R.id.watchVideoButton)
        assertEquals(0, container.childCount)
        assertFalse(activity.shown(R.id.openInYoutubeButton))
    }

    @Test
    fun withAdsOnATapOpensTheGameSettingsThenShowsAnInterstitial() {
        // With the ads flag on, a tap still opens the game settings, and the single log entry
        // shows that exactly one interstitial was shown.
        remoteConfig("show_interstitial_ads=true")
        readyPhone("com.mojang.minecraftpe")
        start().tapGame()
        assertTrue(dialog().isShowing)
        assertEquals(
            listOf("Showed an interstitial for ad unit YOUR_AD_UNIT_ID"),
            ShadowLog.getLogsForTag("MaxInterstitialAd").map { it.msg }
        )
    }
}
