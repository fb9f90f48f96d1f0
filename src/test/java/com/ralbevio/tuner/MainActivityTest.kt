/*
 * Drives MainActivity through startup, the options menu and the settings dialog. It checks that a
 * saved language picks the resources and that remote config can force an update prompt and set the
 * interstitial flag. It also checks that menu links open their pages and that choosing a language
 * saves it and recreates the activity. The choice is stored as language_code in the app_settings
 * preferences, and a null value there means nothing was chosen yet.
 */
package com.ralbevio.tuner

import android.content.Context
import android.content.DialogInterface
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : AppTest() {
    /**
     * A getter, so each read sees what the app committed since.
     */
    private val preferences get() = RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /**
     * Reads the title view of the appcompat alert layout; the !! fails the test if the dialog has
     * no title.
     */
    private fun title(dialog: AlertDialog) = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test
    fun startShowsGameBoosterInSavedLanguage() {
        preferences.edit().putString("language_code", "pt").commit()
        val activity = start()
        // "pt" is saved before start, so the text comes out in Portuguese without changing the
        // device locale.
        assertEquals("O Game Launcher não está instalado", activity.findViewById<TextView>(R.id.skuzaStatusText).text)
    }

    @Test
    fun newerVersionPromptsUpdateAndRemoteConfigSetsAdsFlag() {
        // A latest version of 2 is above the app's own code, which the next test shows to be 1, so
        // the update dialog appears. It can't be cancelled, so its button is the way on: it opens
        // update_url and finishes the activity.
        remoteConfig("latest_version_code=2\nupdate_url=https://example.test/tuner.apk\nshow_interstitial_ads=true")
        val activity = start()
        val dialog = dialog()
        assertEquals("New version available", title(dialog))
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://example.test/tuner.apk", nextUrl(activity))
        assertTrue(activity.isFinishing)
        // The flag is read through a static getter, so it keeps the value from remote config after
        // the activity ends.
        assertTrue(MainActivity.getInterstitialAdsEnabled())
    }

    @Test
    fun equalVersionOrFailedFetchPromptsNothingAndKeepsAdsFlag() {
        remoteConfig("latest_version_code=1\nshow_interstitial_ads=true")
        start()
        // The second start names no config file, so its fetch fails. Neither start prompts, and
        // the flag stays true from the first fetch.
        System.clearProperty("remote.config.file")
        start()
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(MainActivity.getInterstitialAdsEnabled())
    }

    @Test
    fun menuOpensSettingsWhoseLinksOpenPolicyAndTerms() {
        val activity = start()
        // RoboMenu lets the test inflate and read the options menu without an on-screen toolbar.
        val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        assertEquals("Settings", menu.findItem(R.id.action_settings).title)
        assertEquals("Confirmation", menu.findItem(R.id.action_confirmation).title)
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        dialog().findViewById<Button>(R.id.btnPrivacyPolicy)!!.performClick()
        assertEquals("https://go.vendor.example/tuner-privacy-policy", nextUrl(activity))
        // Each link is tapped from a freshly opened settings dialog.
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        dialog().findViewById<Button>(R.id.btnTerms)!!.performClick()
        assertEquals("https://go.vendor.example/tuner-tems", nextUrl(activity))
    }

    @Test
    fun menuOpensConfirmation() {
        val activity = start()
        shadowOf(activity).clickMenuItem(R.id.action_confirmation)
        val dialog = dialog()
        assertEquals("Confirmation", title(dialog))
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
    }

    /**
     * Opens settings, taps its language button and returns the list dialog that opens on top.
     */
    private fun languageDialog(activity: MainActivity): AlertDialog {
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        dialog().findViewById<Button>(R.id.btnLanguage)!!.performClick()
        return dialog()
    }

    /** The launcher status text on the activity that replaced this one. */
    private fun statusShown(activity: MainActivity): CharSequence {
        // Recreation replaces the activity, so the single resumed one must be a new object.
        val shown = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        assertNotSame(activity, shown)
        return shown.findViewById<TextView>(R.id.skuzaStatusText).text
    }

    @Test
    fun choosingAnotherLanguageSavesItAndRecreatesInIt() {
        val activity = start()
        // Item 5 is Portuguese, as the pt-device test below shows by finding item 5 checked.
        languageDialog(activity).listView.performItemClick(null, 5, 0)
        idle()
        assertEquals("pt", preferences.getString("language_code", null))
        assertEquals("O Game Launcher não está instalado", statusShown(activity))
    }

    @Test
    fun choosingTheCurrentLanguageOnlyCloses() {
        val activity = start()
        val dialog = languageDialog(activity)
        // With no saved choice on an English device, item 0 is checked, and tapping it closes the
        // dialog without saving anything.
        assertEquals(0, dialog.listView.checkedItemPosition)
        dialog.listView.performItemClick(null, 0, 0)
        assertFalse(dialog.isShowing)
        assertNull(preferences.getString("language_code", null))
    }

    @Test
    @Config(qualifiers = "pt")
    fun withoutSavedChoiceTheDeviceLanguageIsCheckedAndEnglishCanBeChosen() {
        val activity = start()
        val dialog = languageDialog(activity)
        // On a pt device with no saved choice, item 5 is checked. Choosing item 0 saves "en"
        // explicitly, and the recreated screen is in English.
        assertEquals(5, dialog.listView.checkedItemPosition)
        dialog.listView.performItemClick(null, 0, 0)
        idle()
        assertEquals("en", preferences.getString("language_code", null))
        assertEquals("Game Launcher is not installed", statusShown(activity))
    }
}
