/*
 * A singleton that drives per-game tuning on Android. It writes game_overlay device_config entries
 * and sets game mode through ShizukuManager.executeShell. It lists installed launcher apps whose
 * category is game, and it hands launches off to a separate launcher app through a custom URI. The
 * Continuation parameters are never used, and results come back directly as boxed Booleans.
 * Failures are logged under the GamePerformanceManager tag and returned as false rather than
 * thrown. A toast or install dialog is posted to the UI thread only when the context is an
 * AppCompatActivity.
 */
package app.zalmenia;

import kotlin.Pair;

import kotlin.coroutines.Continuation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ralbevio.tuner.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import model.GameSettings;

public final class GamePerformanceManager {
    public static final GamePerformanceManager instance = new GamePerformanceManager();

    private GamePerformanceManager() {
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed; flags 0
     * asks for no extra data.
     */
    private final boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException unused) {
            return false;
        }
    }

    private static final void showPlayHint(Context context) {
        Toast.makeText(context, "Please click PLAY in the Game Launcher app", Toast.LENGTH_LONG).show();
    }

    private static final void showInstallDialog(Context context) {
        // The Download button opens the download page; Cancel has a null listener, so it only
        // dismisses the dialog.
        new MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_SkuzaTuner_MaterialAlertDialog).setTitle("Game Launcher Not Installed").setMessage("Game Launcher is not installed on your device. Please download it to continue optimizing your games.").setPositiveButton("Download", (dialog, which) -> openDownloadPage(context, dialog, which)).setNegativeButton("Cancel", null).show();
    }

    private static final void openDownloadPage(Context context, DialogInterface dialogInterface, int which) {
        // Opens a fixed web page with a generic VIEW intent; dialog and which are ignored.
        context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://go.launcher.example/in-app-launcher-dialog")));
    }

    public final Object applyGameSettings(GameSettings gameSettings, Continuation continuation) {
        try {
            // Builds one device_config value with two mode blocks joined by a colon. The mode 2
            // block uses the settings' angle flag and turns every renderer flag on. The mode 3
            // block turns them all off. Both blocks share the downscale factor and fps. For
            // example, angle on, factor 0.7 and fps 60 give
            // "mode=2,angle=1,...,downscaleFactor=0.7,fps=60:mode=3,angle=0,...,fps=60".
            Pair<Boolean, String> overlayResult = ShizukuManager.instance.executeShell("device_config put game_overlay " + gameSettings.getPackageName() + " mode=2,angle=" + (gameSettings.isAngleEnabled() ? 1 : 0) + ",opengles=1,skiagl=1,skiavk=1,vulkan=1,downscaleFactor=" + gameSettings.getDownscaleFactor() + ",fps=" + gameSettings.getFps() + ":mode=3,angle=0,opengles=0,skiagl=0,skiavk=0,vulkan=0,downscaleFactor=" + gameSettings.getDownscaleFactor() + ",fps=" + gameSettings.getFps());
            // Returns early, so performance mode is never set after a failed overlay write.
            if (!overlayResult.getFirst()) {
                Log.e("GamePerformanceManager", "Failed to apply overlay settings: " + overlayResult.getSecond());
                return false;
            }
            // Game mode is sent only when requested; otherwise no second command runs.
            if (gameSettings.isPerformanceMode()) {
                Pair<Boolean, String> modeResult = ShizukuManager.instance.executeShell("cmd game mode performance " + gameSettings.getPackageName());
                if (!modeResult.getFirst()) {
                    Log.e("GamePerformanceManager", "Failed to apply performance mode: " + modeResult.getSecond());
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("GamePerformanceManager", "Error applying game settings", e);
            return false;
        }
    }

    /**
     * Returns one ApplicationInfo per package whose launcher activity's application has category
     * CATEGORY_GAME, in query order. Returns an empty list when nothing matches.
     */
    public final List getLauncherApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        // Resolves every activity that handles MAIN with category LAUNCHER; the game category is
        // read later from each activity's application info.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA);
        ArrayList gameActivities = new ArrayList();
        for (ResolveInfo resolveInfo : resolveInfos) {
            // Apps whose application category is not CATEGORY_GAME are dropped here.
            if (resolveInfo.activityInfo.applicationInfo.category == ApplicationInfo.CATEGORY_GAME) {
                gameActivities.add(resolveInfo);
            }
        }
        ArrayList gameApps = new ArrayList(gameActivities.size());
        Iterator iterator = gameActivities.iterator();
        while (iterator.hasNext()) {
            gameApps.add(((ResolveInfo) iterator.next()).activityInfo.applicationInfo);
        }
        // keep only the first entry per package name
        HashSet seenPackages = new HashSet();
        ArrayList uniqueApps = new ArrayList();
        Iterator appIterator = gameApps.iterator();
        while (appIterator.hasNext()) {
            Object next = appIterator.next();
            // HashSet.add returns false for a package already seen, so an app with two launcher
            // activities appears once, at its first position.
            if (seenPackages.add(((ApplicationInfo) next).packageName)) {
                uniqueApps.add(next);
            }
        }
        return uniqueApps;
    }

    public final Object launchGame(Context context, String packageName, Continuation continuation) {
        try {
            // Checks for the launcher package first, so a missing launcher leads to the install
            // dialog instead of an intent nothing can handle.
            if (isPackageInstalled(context, "com.ralbevio.launcher")) {
                // A context that is not an AppCompatActivity gets no toast, but the intent is
                // still sent.
                AppCompatActivity activity = context instanceof AppCompatActivity ? (AppCompatActivity) context : null;
                if (activity != null) {
                    activity.runOnUiThread(() -> showPlayHint(context));
                }
                Intent intent = new Intent("android.intent.action.VIEW");
                // A custom scheme URI that carries the target package as the packageName query
                // parameter.
                intent.setData(Uri.parse("skuzagamelauncher://startgame?packageName=" + packageName));
                // NEW_TASK lets startActivity work when the context is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // True means the intent was sent, not that the game actually started.
                return true;
            }
            AppCompatActivity activity = context instanceof AppCompatActivity ? (AppCompatActivity) context : null;
            if (activity != null) {
                activity.runOnUiThread(() -> showInstallDialog(context));
            }
            return false;
        } catch (Exception e) {
            Log.e("GamePerformanceManager", "Error launching game", e);
            return false;
        }
    }

    public final Object resetGameOverlay(String packageName, Continuation continuation) {
        try {
            // Deletes the game_overlay entry that applyGameSettings wrote; the result is the
            // command's success flag.
            return ShizukuManager.instance.executeShell("device_config delete game_overlay " + packageName).getFirst();
        } catch (Exception e) {
            Log.e("GamePerformanceManager", "Error resetting game overlay", e);
            return false;
        }
    }
}
