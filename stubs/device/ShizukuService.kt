// Stand-in for the Shizuku service, the privileged process that the Shizuku app runs on a device
// and hands to apps as a binder. It grants permission once the app asks (the user tapping Allow),
// and runs each new process on this machine's shell, with the stand-ins for the device's own
// commands in bin/ first on its PATH; they keep their state in the folder that the system property
// shizuku.state names (target/shizuku-state by default).
package device

import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import rikka.shizuku.ShizukuApiConstants
import java.io.File

class ShizukuService(private var granted: Boolean) : IShizukuService.Stub(), IShizukuService by IShizukuService.Default() {
    private var application: IShizukuApplication? = null

    override fun asBinder(): IBinder = this

    override fun attachApplication(application: IShizukuApplication, packageName: String?) {
        this.application = application
        application.bindApplication(Bundle().apply {
            putInt(ShizukuApiConstants.ATTACH_REPLY_SERVER_UID, SHELL_UID)
            putInt(ShizukuApiConstants.ATTACH_REPLY_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION)
            putBoolean(ShizukuApiConstants.ATTACH_REPLY_PERMISSION_GRANTED, granted)
        })
    }

    override fun checkSelfPermission() = granted

    override fun requestPermission(requestCode: Int) {
        granted = true
        application?.dispatchRequestPermissionResult(requestCode, Bundle().apply {
            putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true)
        })
    }

    /**
     * env and dir are ignored here, so the command runs with this machine's environment and
     * working directory, unlike Shizuku, which starts the process with the given ones.
     */
    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess = RemoteProcess(cmd)

    /** The process has ended by the time the app holds it: its output waits in files. */
    private class RemoteProcess(cmd: Array<String>) : IRemoteProcess.Stub(), IRemoteProcess by IRemoteProcess.Default() {
        private val output = File.createTempFile("shizuku", ".out")
        private val error = File.createTempFile("shizuku", ".err")
        private val exitCode = ProcessBuilder(*cmd).redirectOutput(output).redirectError(error).apply {
            environment()["PATH"] = File("stubs/device/bin").absolutePath + ":" + environment()["PATH"]
            environment()["SHIZUKU_STATE"] = stateDir().absolutePath
        }.start().waitFor()

        override fun asBinder(): IBinder = this

        override fun getInputStream(): ParcelFileDescriptor = ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_READ_ONLY)

        override fun getErrorStream(): ParcelFileDescriptor = ParcelFileDescriptor.open(error, ParcelFileDescriptor.MODE_READ_ONLY)

        override fun waitFor() = exitCode

        override fun exitValue() = exitCode
    }

    companion object {
        private const val SHELL_UID = 2000

        fun stateDir() = File(System.getProperty("shizuku.state", "target/shizuku-state"))
    }
}
