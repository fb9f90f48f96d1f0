/*
 * A singleton wrapper around the Shizuku API. It runs shell commands in a Shizuku remote process
 * and reports success together with the captured output. It also checks, pings and requests
 * Shizuku permission. executeShell returns a Pair whose first value is true only for exit code 0;
 * the second value is stdout on success, or stderr or the exception message on failure. Every
 * method catches exceptions, logs them under the ShizukuManager tag, and falls back to false or
 * does nothing.
 */
package app.zalmenia;

import kotlin.Pair;

import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.FutureTask;

import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuRemoteProcess;

public final class ShizukuManager {
    public static final ShizukuManager instance = new ShizukuManager();
    public static final int limit = 8;

    private ShizukuManager() {
    }

    public final Pair<Boolean, String> executeShell(String command) {
        Log.d("ShizukuManager", "Executing shell command: " + command);
        try {
            // Runs through sh -c, so the command string may use shell syntax; null environment and
            // working directory are passed.
            ShizukuRemoteProcess process = Shizuku.newProcess(new String[]{"sh", "-c", command}, null, null);
            BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            StringBuilder errorOutput = new StringBuilder();
            // stderr is read on its own thread while stdout is read below, so a command that fills
            // the stderr pipe before it closes stdout does not block.
            FutureTask<Void> errorTask = new FutureTask<>(() -> {
                while (true) {
                    String errorLine = errorReader.readLine();
                    if (errorLine == null) {
                        break;
                    }
                    errorOutput.append(errorLine);
                    errorOutput.append("\n");
                }
                return null;
            });
            // Starting the stderr reader before reading stdout lets both pipes drain at the same
            // time.
            new Thread(errorTask).start();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder sb = new StringBuilder();
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
                sb.append("\n");
            }
            // Waits for the stderr reader to finish, which also makes its StringBuilder writes
            // visible here before errorOutput is used.
            errorTask.get();
            // Reached only after stdout hits end of file; waitFor then yields the exit code
            // checked below.
            int exitCode = process.waitFor();
            bufferedReader.close();
            errorReader.close();
            process.destroy();
            if (exitCode == 0) {
                Log.d("ShizukuManager", "Command completed successfully");
                Log.d("ShizukuManager", "Output: " + sb);
                return new Pair<>(true, sb.toString());
            }
            Log.e("ShizukuManager", "Command failed with exit code " + exitCode);
            Log.e("ShizukuManager", "Error output: " + errorOutput);
            // Failure returns stderr, not stdout, so a failing command that wrote nothing to
            // stderr gives an empty string.
            return new Pair<>(false, errorOutput.toString());
        } catch (Exception e) {
            Log.e("ShizukuManager", "Error executing command", e);
            String message = e.getMessage();
            // Some exceptions carry no message, so a fixed text keeps the second value non-null.
            if (message == null) {
                message = "Unknown error";
            }
            return new Pair<>(false, message);
        }
    }

    public final boolean hasShizukuPermission() {
        try {
            // Any result other than PERMISSION_GRANTED, or an exception from the check, counts as
            // not granted.
            boolean granted = Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
            Log.d("ShizukuManager", "Shizuku permission check: " + granted);
            return granted;
        } catch (Exception e) {
            Log.e("ShizukuManager", "Shizuku permission check failed", e);
            return false;
        }
    }

    public final boolean isShizukuAvailable() {
        try {
            // pingBinder reports whether the Shizuku service binder currently answers.
            boolean available = Shizuku.pingBinder();
            Log.d("ShizukuManager", "Shizuku availability check: " + available);
            return available;
        } catch (Exception e) {
            Log.e("ShizukuManager", "Shizuku availability check failed", e);
            return false;
        }
    }

    public final void requestShizukuPermission(int requestCode) {
        try {
            // Only sends the request; nothing here waits for or returns the user's answer, and any
            // failure is just logged.
            Shizuku.requestPermission(requestCode);
        } catch (Exception e) {
            Log.e("ShizukuManager", "Failed to request Shizuku permission", e);
        }
    }
}
