package cn.seldanix.process_utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The TV's adb daemon, through which an apk can be installed silently.
 */
public class ShellUtils {
    private static final String TAG = "ShellUtils";
    private static final int ADB_PORT = 5555;

    /** Whether the adb daemon runs. */
    public static boolean isAdbEnabled() {
        // Only the exact word "running" counts, so null (getprop could not run) gives false.
        return "running".equals(runCommand("getprop", "init.svc.adbd"));
    }

    /** Asks init to start the adb daemon; true when it runs afterwards. */
    public static boolean startAdbService() {
        // The setprop output is ignored. The check right after can run before adbd has started, so
        // false does not prove that starting failed.
        runCommand("setprop", "ctl.start", "adbd");
        return isAdbEnabled();
    }

    /** Whether the adb daemon takes connections on this device. */
    public static boolean isAdbOnline() {
        Socket socket = new Socket();
        try {
            // A 1000 ms timeout keeps a port that never answers from hanging the caller; a refused
            // connection fails at once.
            socket.connect(new InetSocketAddress("127.0.0.1", ADB_PORT), 1000);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** The first line the command prints, trimmed, or null when it can't run. */
    static String runCommand(String... command) {
        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first line is read; the rest of the output is not.
            String line = reader.readLine();
            process.waitFor();
            reader.close();
            // A command that prints nothing gives "", not null; null means it could not be started
            // or was interrupted.
            return line == null ? "" : line.trim();
        } catch (IOException e) {
            Log.w(TAG, "runCommand(): " + command[0] + " failed: " + e);
            return null;
        } catch (InterruptedException e) {
            Log.w(TAG, "runCommand(): " + command[0] + " failed: " + e);
            return null;
        }
    }
}
