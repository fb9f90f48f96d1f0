// The phone that the start and the tests run the app on: Robolectric's package manager holds the
// apps that the user installed, and the Shizuku stand-in is handed to the app the way the Shizuku
// app hands its binder over, through the app's ShizukuProvider.
package device

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import moe.shizuku.api.BinderContainer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuProvider

object Phone {
    const val LAUNCHER = "com.ralbevio.launcher"
    const val SHIZUKU = "moe.shizuku.privileged.api"

    private val app get() = RuntimeEnvironment.getApplication()

    /** Installs an app with a launcher activity; a game is of ApplicationInfo.CATEGORY_GAME. */
    fun install(packageName: String, label: String, game: Boolean = false) {
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
                category = if (game) ApplicationInfo.CATEGORY_GAME else ApplicationInfo.CATEGORY_UNDEFINED
            }
        })
        val activity = ComponentName(packageName, "$packageName.MainActivity")
        packageManager.addActivityIfNotPresent(activity)
        packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
    }

    /** Starts a new Shizuku service that has or hasn't granted the app its permission yet. */
    fun startShizuku(granted: Boolean): ShizukuService {
        stopShizuku()
        val service = ShizukuService(granted)
        val binder = Bundle().apply { putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", BinderContainer(service)) }
        app.contentResolver.call(Uri.parse("content://${app.packageName}.shizuku"), ShizukuProvider.METHOD_SEND_BINDER, null, binder)
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    fun stopShizuku() = Shizuku.onBinderReceived(null, app.packageName)
}
