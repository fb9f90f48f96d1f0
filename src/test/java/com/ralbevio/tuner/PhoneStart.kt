/*
 * Runs the app once as a demo. It sets up the phone from the comma-separated phone property,
 * builds MainActivity and lets two seconds of main looper time pass so polls and dialogs settle.
 * It then prints the visible text of the window and of any showing dialog, and saves a PNG of the
 * window. main runs the class through JUnitCore, so it can start as a program that prints failure
 * traces and exits with 0 or 1.
 */
package com.ralbevio.tuner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import device.Phone
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start: runs MainActivity under Robolectric as a phone would, prints what the screen shows
 * and writes a PNG of it to target/phone.png. The system property phone lists what the phone
 * holds (launcher, shizuku, running, granted); remote.config.file names the Remote Config file.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneStart {
    @Test
    fun start() {
        // With no phone property, the list holds one empty string, so no optional app is installed
        // and Shizuku stays stopped.
        val holds = System.getProperty("phone", "").split(",")
        if ("launcher" in holds) Phone.install(Phone.LAUNCHER, "Game Launcher")
        if ("shizuku" in holds) Phone.install(Phone.SHIZUKU, "Shizuku")
        // Two games and one non-game are installed every run, so the screen has games to list and
        // an app to leave out.
        Phone.install("com.mojang.minecraftpe", "Minecraft", game = true)
        Phone.install("com.example.puzzle", "Puzzle Quest", game = true)
        Phone.install("com.example.notes", "Notes")
        // granted matters only when running is listed.
        if ("running" in holds) Phone.startShizuku(granted = "granted" in holds)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        show(activity.window.decorView, "")
        // Only the latest dialog is printed, and only while it still shows; the prefix sets its
        // lines apart.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { show(it.window!!.decorView, "dialog: ") }

        val root = activity.window.decorView
        // Native graphics mode gives the decor view a measured size and real drawing, so the
        // bitmap holds the rendered screen.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 is ignored. outputStream needs the target
        // folder to exist.
        File("target/phone.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/phone.png")
    }

    private fun show(view: View, prefix: String) {
        // A hidden view hides its whole subtree, so the walk stops there and skips its children
        // too.
        if (view.visibility != View.VISIBLE) return
        when {
            // Button is tested before TextView because a Button is a TextView. Buttons print in
            // brackets, text views only when they have text, and images their content description
            // in parentheses.
            view is Button -> println("$prefix[${view.text}]")
            view is TextView && view.text.isNotEmpty() -> println("$prefix${view.text}")
            view is ImageView && view.contentDescription != null -> println("$prefix(${view.contentDescription})")
        }
        // Walks depth first, so lines come out in layout order.
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), prefix)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(PhoneStart::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit code tells a calling script whether the run passed.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
