/*
 * Shared base for the app tests. Before each test, Shizuku is stopped, its state folder is a fresh
 * temporary directory and no remote config file is named. The helpers then install apps, start
 * MainActivity, move the paused main looper and read back dialogs, opened links and written state
 * files.
 */
package com.ralbevio.tuner

import android.app.Activity
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import device.Phone
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Runs the app from MainActivity on a phone that each test fills, with the stand-ins attached. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Before
    fun freshPhone() {
        Phone.stopShizuku()
        System.setProperty("shizuku.state", temp.root.path)
        System.clearProperty("remote.config.file")
    }

    /**
     * Writes the text to a new temp file and names it, so the next fetch reads these key=value
     * lines.
     */
    fun remoteConfig(text: String) {
        System.setProperty("remote.config.file", temp.newFile().apply { writeText(text) }.path)
    }

    fun readyPhone(vararg games: String) {
        Phone.install(Phone.LAUNCHER, "Game Launcher")
        Phone.install(Phone.SHIZUKU, "Shizuku")
        Phone.startShizuku(granted = true)
        // Each game's label is the last part of its package name, so "com.example.chess" shows as
        // "chess".
        games.forEach { Phone.install(it, it.substringAfterLast('.'), game = true) }
    }

    /**
     * setup drives the activity to resumed, and idle then runs the work it posted.
     */
    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * Moves the main looper clock forward by millis and runs each task that falls due; 0 runs only
     * what is due now.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun nextUrl(activity: Activity) = shadowOf(activity).nextStartedActivity?.dataString

    /**
     * Maps a state kind and package to the file that the written settings are read from.
     */
    fun state(kind: String, packageName: String) = File(temp.root, "$kind/$packageName")
}
