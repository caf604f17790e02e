package cn.seldanix.process_utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * Installs a downloaded apk.
 */
public class PackageUtils {
    private static final String TAG = "PackageUtils";
    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_FAILED = -1;

    /** The label of the app in the apk, or null when the apk can't be read. */
    public static String getAppNameFromApk(Context context, String apk_path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk_path, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        // The archive info from getPackageArchiveInfo has no source paths for a file that is not
        // installed; loadLabel needs them to open the apk's resources for the label.
        info.applicationInfo.sourceDir = apk_path;
        info.applicationInfo.publicSourceDir = apk_path;
        // loadLabel returns a CharSequence.
        return String.valueOf(info.applicationInfo.loadLabel(pm));
    }

    public static boolean isSystemApplication(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /** Installs through the package manager's shell command; INSTALL_SUCCEEDED on success. */
    public static int installSilent(Context context, String apk_path) {
        String result = ShellUtils.runCommand("pm", "install", "-r", apk_path);
        // Only the first line of pm's output is looked at. Null (the command could not run) and
        // any line without "Success" count as failure.
        return result != null && result.contains("Success") ? INSTALL_SUCCEEDED : INSTALL_FAILED;
    }

    /** Hands the apk to the system installer, which asks the user. */
    public static void installNormal(Context context, String apk_path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apk_path)), "application/vnd.android.package-archive");
        // NEW_TASK is needed when context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Log.e(TAG, "installNormal(): no installer took " + apk_path + ": " + e);
        }
    }
}
