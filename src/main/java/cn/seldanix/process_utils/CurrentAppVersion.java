package cn.seldanix.process_utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Version and market code of this app. Standalone, the launcher that started the core is this app
 * itself, so the launcher's version is this app's.
 */
public class CurrentAppVersion {
    private static final String TAG = "CurrentAppVersion";

    public static String getVerName(Context context) {
        PackageInfo info = packageInfo(context);
        // An empty string when the package info can't be read; versionName itself may be null when
        // the manifest sets none.
        return info == null ? "" : info.versionName;
    }

    public static String getLauncherVerName(Context context) {
        return getVerName(context);
    }

    public static int getLauncherVerCode(Context context) {
        PackageInfo info = packageInfo(context);
        // 0 when the package info can't be read.
        return info == null ? 0 : info.versionCode;
    }

    /** The manifest meta-data MarketCode; 999 marks a debug build. */
    public static int getMarketCode(Context context) {
        try {
            // Anything that isn't a whole number also gives 0, so 0 stands for an unknown market
            // code.
            return Integer.parseInt(SeldaNixPackageInfo.getSelfApplicationMetaData(context, "MarketCode", "0"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getMarketCode(): no valid MarketCode meta-data");
            return 0;
        } catch (NumberFormatException e) {
            Log.e(TAG, "getMarketCode(): no valid MarketCode meta-data");
            return 0;
        }
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return SeldaNixPackageInfo.getSelfPackageInfo(context);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "packageInfo(): " + e);
            return null;
        }
    }
}
