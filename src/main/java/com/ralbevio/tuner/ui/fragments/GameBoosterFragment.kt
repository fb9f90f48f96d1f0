/*
 * Shows a setup screen that checks the package in launcherPackage and Shizuku (installed, running,
 * permitted), and switches to a list of games once every check passes. onCreateView binds the
 * views, builds the list, wires the buttons and starts a polling coroutine. Each poll calls
 * updateStatus, which refreshes the status rows, chooses which cards show and, when ready, reloads
 * the game list. Tapping a game opens a settings dialog whose confirm button builds GameSettings
 * and passes it to applyGameSettings, which checks Shizuku state first. A separate toggle embeds a
 * YouTube player, kept in youTubePlayerView and released on hide or when the view is destroyed.
 */
package com.ralbevio.tuner.ui.fragments

import app.gamelist.GameListAdapter
import app.zalmenia.GamePerformanceManager
import app.zalmenia.ShizukuManager
import model.GameSettings

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.ralbevio.tuner.R

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fragment for the game booster tuner.
 */
class GameBoosterFragment : Fragment() {

    /**
     * Views from fragment_game_booster, assigned in bindViews; because they are lateinit, any
     * method that reads them before bindViews runs throws.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: GameListAdapter
    private lateinit var statusCard: MaterialCardView
    private lateinit var readyCard: MaterialCardView
    
    private lateinit var skuzaStatusIcon: ImageView
    private lateinit var shizukuStatusIcon: ImageView
    private lateinit var skuzaStatusText: TextView
    private lateinit var shizukuStatusText: TextView
    private lateinit var installSkuzaButton: MaterialButton
    private lateinit var installShizukuButton: MaterialButton
    private lateinit var telegramButton: MaterialButton
    private lateinit var discordButton: MaterialButton

    private lateinit var videoGuideCard: MaterialCardView
    private lateinit var watchVideoButton: MaterialButton
    private lateinit var openInYoutubeButton: MaterialButton
    /**
     * Nullable because a player exists only while the video is shown; toggleVideo and
     * onDestroyView release it and set it back to null.
     */
    private var youTubePlayerView: YouTubePlayerView? = null
    /**
     * Tracks whether the player is shown; toggleVideo flips it on every call and onDestroyView
     * resets it to false.
     */
    private var videoVisible = false

    /**
     * Package names checked by isPackageInstalled in updateStatus and the click handlers, plus the
     * store pages opened when a package is missing.
     */
    private val launcherPackage = "com.ralbevio.launcher"
    private val shizukuPackage = "moe.shizuku.privileged.api"
    private val skuzaStoreUrl = "https://play.google.com/store/apps/details?id=com.ralbevio.launcher"
    private val shizukuStoreUrl = "https://play.google.com/store/apps/details?id=moe.shizuku.privileged.api"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_game_booster, container, false)

        // bindViews must run first, since the setup calls after it read the lateinit views it
        // assigns.
        bindViews(view)
        setupRecyclerView()
        setupClickListeners()
        // Polling starts last so the first updateStatus, which may call loadInstalledApps, finds
        // the adapter already set.
        startStatusPolling()

        return view
    }

    private fun bindViews(view: View) {
        recyclerView = view.findViewById(R.id.recyclerView)
        statusCard = view.findViewById(R.id.statusCard)
        readyCard = view.findViewById(R.id.readyCard)
        skuzaStatusIcon = view.findViewById(R.id.skuzaStatusIcon)
        shizukuStatusIcon = view.findViewById(R.id.shizukuStatusIcon)
        skuzaStatusText = view.findViewById(R.id.skuzaStatusText)
        shizukuStatusText = view.findViewById(R.id.shizukuStatusText)
        installSkuzaButton = view.findViewById(R.id.installSkuzaButton)
        installShizukuButton = view.findViewById(R.id.installShizukuButton)
        telegramButton = view.findViewById(R.id.telegramButton)
        discordButton = view.findViewById(R.id.discordButton)
        videoGuideCard = view.findViewById(R.id.videoGuideCard)
        watchVideoButton = view.findViewById(R.id.watchVideoButton)
        openInYoutubeButton = view.findViewById(R.id.openInYoutubeButton)
    }

    private fun setupClickListeners() {
        installSkuzaButton.setOnClickListener {
            openUrl(skuzaStoreUrl)
        }

        installShizukuButton.setOnClickListener {
            // The branches follow the same order as the status text in updateStatus. A missing
            // package opens the store page. If Shizuku is not running, its launch intent is
            // started, and nothing happens when it has none. If it is running without permission,
            // the request dialog shows. With everything granted no branch runs, and updateStatus
            // hides this button then anyway.
            if (!isPackageInstalled(shizukuPackage)) {
                openUrl(shizukuStoreUrl)
            } else if (!ShizukuManager.instance.isShizukuAvailable()) {
                val intent = requireContext().packageManager.getLaunchIntentForPackage(shizukuPackage)
                if (intent != null) startActivity(intent)
            } else if (ShizukuManager.instance.isShizukuAvailable() && !ShizukuManager.instance.hasShizukuPermission()) {
                showShizukuRequiredDialog()
            }
        }

        telegramButton.setOnClickListener { openUrl("https://go.app-links.example/telegram") }
        discordButton.setOnClickListener { openUrl("https://go.app-links.example/discord") }
        watchVideoButton.setOnClickListener { toggleVideo() }
        // Uses the same videoId that the embedded player loads, so both buttons lead to the same
        // video.
        openInYoutubeButton.setOnClickListener { openUrl("https://www.youtube.com/watch?v=$videoId") }
    }

    /**
     * Hands the URL to whichever activity handles ACTION_VIEW for it, such as a browser or a store
     * app.
     */
    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Flags 0 asks only for basic package info; the call serves just to see whether the lookup
     * throws NameNotFoundException, which maps to false.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            requireContext().packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Tapping a row passes its ApplicationInfo to showGameSettingsDialog. The list stays empty
     * until updateStatus finds everything ready and calls loadInstalledApps.
     */
    private fun setupRecyclerView() {
        adapter = GameListAdapter({ app ->
            showGameSettingsDialog(app)
        }, requireContext())
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
    }

    /**
     * Replaces the adapter's list with whatever getLauncherApps returns. Because updateStatus
     * calls this on every poll while ready, the list is resubmitted every 2 s.
     */
    private fun loadInstalledApps() {
        lifecycleScope.launch {
            val apps = GamePerformanceManager.instance.getLauncherApps(requireContext())
            adapter.submitList(apps)
        }
    }

    private fun startStatusPolling() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Re-checks every 2 s so installs, service starts and permission grants made outside
            // this screen show up without a manual refresh. The loop ends when the view is
            // destroyed, and onCreateView starts a new one with the next view.
            while (true) {
                updateStatus()
                delay(2000)
            }
        }
    }

    /**
     * Reads all four conditions fresh on each call, then derives both status rows, the Shizuku
     * button label and the card visibility from them.
     */
    private fun updateStatus() {
        val isSkuzaInstalled = isPackageInstalled(launcherPackage)
        val isShizukuInstalled = isPackageInstalled(shizukuPackage)
        val isShizukuRunning = ShizukuManager.instance.isShizukuAvailable()
        val hasPermission = ShizukuManager.instance.hasShizukuPermission()

        updateStatusRow(isSkuzaInstalled, skuzaStatusIcon, skuzaStatusText, installSkuzaButton, getString(R.string.status_skuza_not_installed), getString(R.string.status_skuza_installed))

        // Reports the first failing step in the order installed, running, permission, so later
        // checks are not reported while an earlier one fails.
        val shizukuMsg = when {
            !isShizukuInstalled -> getString(R.string.status_shizuku_not_installed)
            !isShizukuRunning -> getString(R.string.status_shizuku_not_running)
            !hasPermission -> getString(R.string.status_shizuku_no_permission)
            else -> getString(R.string.status_shizuku_perm_granted)
        }
        // The row counts as good only when all three Shizuku checks pass, so its button stays
        // visible at any earlier step.
        updateStatusRow(isShizukuInstalled && isShizukuRunning && hasPermission, shizukuStatusIcon, shizukuStatusText, installShizukuButton, shizukuMsg, getString(R.string.status_shizuku_perm_granted))
        // The label names the action the click handler will take next. The else case is reached
        // only when the row is good and the button is hidden.
        installShizukuButton.text = when {
            !isShizukuInstalled -> getString(R.string.install_shizuku)
            !isShizukuRunning -> getString(R.string.open_shizuku)
            !hasPermission -> getString(R.string.grant_permission)
            else -> getString(R.string.install_shizuku)
        }

        // Ready needs both packages plus a running Shizuku with permission. Then the setup cards
        // hide and the ready card and game list show; if any check fails later, the next poll
        // reverses this.
        val ready = isSkuzaInstalled && isShizukuInstalled && isShizukuRunning && hasPermission
        statusCard.visibility = if (ready) View.GONE else View.VISIBLE
        videoGuideCard.visibility = if (ready) View.GONE else View.VISIBLE
        readyCard.visibility = if (ready) View.VISIBLE else View.GONE
        recyclerView.visibility = if (ready) View.VISIBLE else View.GONE

        if (ready) loadInstalledApps()
    }

    /**
     * Shared by both rows. The good state shows the success icon and successText and hides the
     * row's action button; otherwise the row shows the error icon, errorText and a visible button.
     */
    private fun updateStatusRow(isGood: Boolean, iconView: ImageView, textView: TextView, button: MaterialButton, errorText: String, successText: String) {
        iconView.setImageResource(
            if (isGood) R.drawable.success_circle_vd
            else R.drawable.error_circle_vd
        )
        textView.text = if (isGood) successText else errorText
        button.visibility = if (isGood) View.GONE else View.VISIBLE
    }

    /**
     * Builds a fresh dialog view for each tapped game, so the slider values read on confirm belong
     * only to this dialog.
     */
    private fun showGameSettingsDialog(app: ApplicationInfo) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_game_settings, null)
        // The slider with id speedSlider supplies the downscale value and cpuSlider supplies the
        // fps; both are read only when the positive button is pressed.
        val downscaleSlider = dialogView.findViewById<Slider>(R.id.speedSlider)
        val fpsSlider = dialogView.findViewById<Slider>(R.id.cpuSlider)
        val advancedOptionsButton = dialogView.findViewById<View>(R.id.advancedOptionsButton)

        // Set up advanced options button
        advancedOptionsButton.setOnClickListener {
            // Resets this game's overlay, separately from the settings that the positive button
            // applies.
            resetGameOverlay(app)
        }

        // Cancel closes the dialog without any further call; only the positive button builds and
        // applies settings.
        MaterialAlertDialogBuilder(requireContext(), R.style.ThemeOverlay_SkuzaTuner_MaterialAlertDialog)
            .setTitle(getString(R.string.dialog_install_title))
            .setView(dialogView)
            .setIcon(ResourcesCompat.getDrawable(resources, R.drawable.rounded_bottle_24, null))
            .setPositiveButton(getString(R.string.game_tuner_install_button)) { _, _ ->
                onGameSettingsConfirmed(app, downscaleSlider, fpsSlider)
            }
            .setNegativeButton(getString(R.string.dialog_cancel), null)
            .show()
    }

    private fun onGameSettingsConfirmed(
        app: ApplicationInfo,
        downscaleSlider: Slider,
        fpsSlider: Slider
    ) {
        // Angle and performance mode are always set to true, and only the two slider values vary.
        // The downscale value is divided by 100, so 75 becomes 0.75. fps truncates the slider
        // float, so 60.0 gives 60.
        val settings = GameSettings(
            packageName = app.packageName,
            isAngleEnabled = true,
            downscaleFactor = downscaleSlider.value / 100,
            fps = fpsSlider.value.toInt(),
            isPerformanceMode = true
        )

        applyGameSettings(settings)
    }

    /**
     * Runs without the Shizuku checks that applyGameSettings makes, and reports the outcome only
     * as a success or failure toast.
     */
    private fun resetGameOverlay(app: ApplicationInfo) {
        lifecycleScope.launch {
            val success = GamePerformanceManager.instance.resetGameOverlay(app.packageName) as Boolean
            if (success) {
                Toast.makeText(context, getString(R.string.tweaked_successfully_toast), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, getString(R.string.tweaked_failed_toast), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The checks run on the calling thread before any coroutine starts. Shizuku not running shows
     * a toast, and running without permission shows the request dialog; in both cases nothing is
     * applied.
     */
    private fun applyGameSettings(settings: GameSettings) {
        if (!ShizukuManager.instance.isShizukuAvailable()) {
            Toast.makeText(context, getString(R.string.shizuku_not_running), Toast.LENGTH_SHORT).show()
            return
        }
        if (ShizukuManager.instance.isShizukuAvailable() && !ShizukuManager.instance.hasShizukuPermission()) {
            showShizukuRequiredDialog()
            return
        }

        // The manager call runs inside lifecycleScope. On a false result a toast reports the
        // failure and the game is not launched.
        lifecycleScope.launch {
            val success = GamePerformanceManager.instance.applyGameSettings(settings) as Boolean
            if (success) {
                // The game is launched only after applyGameSettings reports success.
                GamePerformanceManager.instance.launchGame(requireContext(), settings.packageName)
            } else {
                Toast.makeText(context, getString(R.string.install_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The positive button asks ShizukuManager for permission. The dialog does not wait for the
     * answer; the next status poll picks up a grant.
     */
    private fun showShizukuRequiredDialog() {
        MaterialAlertDialogBuilder(requireContext(), R.style.ThemeOverlay_SkuzaTuner_MaterialAlertDialog)
            .setTitle(getString(R.string.dialog_shizuku_required_title))
            .setMessage(getString(R.string.dialog_shizuku_required_message))
            .setIcon(ResourcesCompat.getDrawable(resources, R.drawable.rounded_bottle_24, null))
            .setPositiveButton(getString(R.string.install_button)) { _, _ ->
                ShizukuManager.instance.requestShizukuPermission(1001)
            }
            .setNegativeButton(getString(R.string.dialog_cancel), null)
            .show()
    }

    // ── Video ─────────────────────────────────────────────────────────────────

    private val videoId = "lwFgzGOd0Mo"

    /**
     * The container is looked up on each call and may be null if the view is gone. The
     * null-checked calls then skip it, while the flag and button text still change.
     */
    private fun toggleVideo() {
        val container = view?.findViewById<FrameLayout>(R.id.videoContainer)
        // Hiding removes the observer before release and drops the reference, so a later show
        // builds a new player rather than reusing this one.
        if (videoVisible) {
            youTubePlayerView?.let { lifecycle.removeObserver(it) }
            youTubePlayerView?.release()
            youTubePlayerView = null
            container?.removeAllViews()
            container?.visibility = View.GONE
            openInYoutubeButton.visibility = View.GONE
            watchVideoButton.text = getString(R.string.watch_video)
        } else {
            container?.visibility = View.VISIBLE
            openInYoutubeButton.visibility = View.VISIBLE

            // The player fills the container, with the video_player_margin dimension as its top
            // and bottom margin.
            val playerView = YouTubePlayerView(requireContext()).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ).also {
                    it.topMargin = resources.getDimensionPixelSize(R.dimen.video_player_margin)
                    it.bottomMargin = resources.getDimensionPixelSize(R.dimen.video_player_margin)
                }
            }

            // Automatic initialization is turned off because the player is initialized here by
            // hand, with a listener that loads the video.
            playerView.enableAutomaticInitialization = false
            playerView.initialize(object : AbstractYouTubePlayerListener() {
                override fun onReady(youTubePlayer: YouTubePlayer) {
                    // Loads videoId from 0 seconds as soon as the player reports ready.
                    youTubePlayer.loadVideo(videoId, 0f)
                }
            })

            youTubePlayerView = playerView
            container?.addView(playerView)
            // Registering the player as a lifecycle observer ties it to the fragment's lifecycle
            // events until hide or onDestroyView removes it.
            lifecycle.addObserver(playerView)
            watchVideoButton.text = getString(R.string.hide_video)
        }
        // Flipped last so that both branches above act on the state from before this tap.
        videoVisible = !videoVisible
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The player belongs to the view hierarchy, so it is handled here and the reference is
        // cleared together with the views. The next view starts with the video hidden.
        youTubePlayerView?.let { lifecycle.removeObserver(it) }
        youTubePlayerView?.release()
        youTubePlayerView = null
        videoVisible = false
    }
}
