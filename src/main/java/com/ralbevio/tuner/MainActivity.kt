/*
 * Applies a saved or device-derived language before inflating the layout, sets up the navigation
 * host, and on first creation fetches remote configuration that decides whether a blocking update
 * prompt appears and whether interstitial ads are on. The options menu opens either a confirmation
 * dialog or a settings dialog. From settings, a language chooser saves the pick under
 * "language_code", reapplies the locale and recreates the activity, so onCreate runs again and
 * reads the new value. The ad flag lives in the companion object, so other code can read it
 * through getInterstitialAdsEnabled without a reference to this activity.
 */
package com.ralbevio.tuner

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig

import java.util.Locale

class MainActivity : AppCompatActivity() {
    private lateinit var navController: NavController
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Load saved language or detect device language
        sharedPreferences = getSharedPreferences("app_settings", MODE_PRIVATE)
        val savedLanguageCode = sharedPreferences.getString("language_code", null)
        val languageCode = savedLanguageCode ?: getDeviceLanguage()
        // The locale is set before setContentView so the inflated layout resolves its strings in
        // the chosen language.
        setAppLocale(languageCode)

        setContentView(R.layout.activity_main)

        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHostFragment.navController

        // Remote Config fetch
        if (savedInstanceState == null) {
            // After recreate() from a language change or after a rotation, savedInstanceState is
            // non-null, so there is no second fetch and no repeated update prompt.
            fetchRemoteConfig()
        }
    }

    private fun fetchRemoteConfig() {
        if (isFinishing) return // Don't do anything if the activity is finishing

        val remoteConfig = Firebase.remoteConfig
        val configSettings = com.google.firebase.remoteconfig.remoteConfigSettings {
            // A zero interval makes every fetch go to the server instead of reusing cached values.
            minimumFetchIntervalInSeconds = 0
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        val defaults = mapOf(
            "latest_version_code" to 1, // Fallback version code
            "update_url" to "https://go.vendor.example/update-url-apk", // Fallback update URL
            "show_interstitial_ads" to false
        )
        remoteConfig.setDefaultsAsync(defaults)
        // The listener runs after the asynchronous fetch completes, by which time the activity may
        // already be finishing; that is why isFinishing is checked again inside it.
        remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            if (isFinishing) return@addOnCompleteListener
            if (task.isSuccessful) {
                val latestVersionCode = remoteConfig.getLong("latest_version_code")
                val updateUrl = remoteConfig.getString("update_url")
                // If the package lookup throws, the installed version counts as 1. For example,
                // installed 5 with remote 6 prompts, and installed 5 with remote 5 does not.
                val currentVersionCode = try {
                    packageManager.getPackageInfo(packageName, 0).versionCode.toLong()
                } catch (e: Exception) {
                    1L
                }
                Log.d("MainActivity", "Current version: $currentVersionCode, Latest version: $latestVersionCode")
                if (currentVersionCode < latestVersionCode) {
                    promptUpdate(updateUrl)
                }
                // The flag is assigned only after a successful fetch; on failure it keeps its
                // previous value, which is false when the process starts.
                interstitialAdsEnabled = remoteConfig.getBoolean("show_interstitial_ads")
            }
        }
    }

    private fun getDeviceLanguage(): String {
        return Locale.getDefault().language
    }

    private fun setAppLocale(languageCode: String) {
        // The locale is built from a language code alone, with no region or script.
        val locale = Locale(languageCode)
        Locale.setDefault(locale)
        val config = Configuration()
        config.setLocale(locale)
        // This changes the configuration of this activity's resources in place; the choice
        // survives relaunches only through the saved preference that onCreate reads.
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_confirmation -> {
                showConfirmDialog()
                true
            }

            R.id.action_settings -> {
                showSettingsDialog()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showSettingsDialog() {
        val dialogView =
            layoutInflater.inflate(R.layout.dialog_settings, null)
        val dialog = MaterialAlertDialogBuilder(this)
            .setView(dialogView)
            .create()
        dialogView.findViewById<Button>(R.id.btnLanguage).setOnClickListener {
            showLanguageDialog(it, dialog)
        }
        dialogView.findViewById<Button>(R.id.btnPrivacyPolicy).setOnClickListener {
            openUrl("https://go.vendor.example/tuner-privacy-policy")
            dialog.dismiss()
        }
        dialogView.findViewById<Button>(R.id.btnTerms).setOnClickListener {
            openUrl("https://go.vendor.example/tuner-tems")
            dialog.dismiss()
        }
        dialogView.findViewById<Button>(R.id.btnDismiss).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun openUrl(url: String) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(browserIntent)
    }

    private fun showLanguageDialog(
        btnLanguage: View,
        parentDialog: AlertDialog
    ) {
        // Map order fixes the order of the list, and the index the dialog returns maps back to a
        // code through languageOptions.
        val languageMap = mapOf(
            "en" to getString(R.string.tr_lang_english),
            "ar" to getString(R.string.tr_lang_arabic),
            "hi" to getString(R.string.tr_lang_hindi),
            "in" to getString(R.string.tr_lang_indonesian),
            "fil" to getString(R.string.tr_lang_tagalog),
            "pt" to getString(R.string.tr_lang_portuguese)
        )
        val languageNameArray =
            languageMap.toList().map { (code, name) -> name }.toTypedArray()
        // As in onCreate, a missing preference falls back to the device language, so the checked
        // item is the language the app shows.
        val currentLanguageCode = sharedPreferences.getString("language_code", null) ?: getDeviceLanguage()

        val languageOptions = languageMap.toList()
        // If the current code is not in the map (a device language of "fr", say), indexOfFirst
        // gives -1 and the first entry, English, is preselected.
        val checkedItem = languageOptions.indexOfFirst { it.first == currentLanguageCode }
            .let { if (it >= 0) it else 0 }

        MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialog_Material3)
            .setTitle(R.string.tr_language)
            .setSingleChoiceItems(languageNameArray, checkedItem) { dialog, which ->
                val selectedLanguageCode = languageOptions[which].first
                // Picking the language already in use only closes the chooser and leaves the
                // settings dialog open.
                if (currentLanguageCode != selectedLanguageCode) {
                    dialog.dismiss()
                    parentDialog.dismiss()
                    // The code is written before recreate() so the new onCreate finds it; the edit
                    // extension applies it asynchronously.
                    sharedPreferences.edit { putString("language_code", selectedLanguageCode) }
                    setAppLocale(selectedLanguageCode)
                    recreate()
                } else {
                    dialog.dismiss()
                }
            }
            .show()
    }

    private fun showConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.msg_confirmation)
            .setMessage(R.string.msg_confirmation_desc)
            .setPositiveButton(R.string.btn_yes) { dialog, _ -> }
            .setNegativeButton(R.string.btn_no, null)
            .show()
    }

    private fun promptUpdate(updateUrl: String) {
        if (isFinishing) return // Don't do anything if the activity is finishing

        // The dialog is built on the main thread, where dialogs must be shown.
        runOnUiThread {
            // With setCancelable(false) and only a positive button, the only way to close it is to
            // open the update link and finish this activity; if no app handles the intent, the
            // exception is swallowed and only the dialog closes.
            AlertDialog.Builder(this)
                .setTitle(R.string.new_version_available)
                .setMessage(R.string.update_funtion_game_tuner)
                .setCancelable(false)
                .setPositiveButton(R.string.update) { _, _ ->
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, updateUrl.toUri())
                        startActivity(intent)
                        finish()
                    } catch (_: Exception) {
                    }
                }
                .show()
        }
    }

    companion object {
        /**
         * This flag is process-wide and starts as false each time the process starts.
         */
        private var interstitialAdsEnabled = false

        fun getInterstitialAdsEnabled(): Boolean = interstitialAdsEnabled
    }
}
