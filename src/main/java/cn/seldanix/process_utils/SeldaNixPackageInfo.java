package cn.seldanix.process_utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

/**
 * Package information of this app, through the provider that the activity installs, and of the
 * app on the TV that serves the phone link.
 */
public class SeldaNixPackageInfo {
    private static final String TAG = "SeldaNixPackageInfo";
    private static final String LINK_SERVICE_ACTION = "seldanix.service.Link_service";

    public interface SelfPackageInfo {
        PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException;
    }

    /**
     * Null until setSelfPackageInfo is called; after that the provider replaces the package
     * manager lookup.
     */
    private static SelfPackageInfo sSelfPackageInfo = null;

    public static void setSelfPackageInfo(SelfPackageInfo self_package_info) {
        sSelfPackageInfo = self_package_info;
    }

    public static PackageInfo getSelfPackageInfo(Context context)
            throws PackageManager.NameNotFoundException {
        if (sSelfPackageInfo != null) {
            // A provider that is set always takes precedence, including any NameNotFoundException
            // it throws.
            return sSelfPackageInfo.getPackageInfo(context);
        }
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /** The application meta-data value of key as text, or default_value when it is absent. */
    public static String getSelfApplicationMetaData(Context context, String key, String default_value)
            throws PackageManager.NameNotFoundException {
        ApplicationInfo app_info = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle meta_data = app_info.metaData;
        // An app without meta-data has a null bundle; that and a missing key both give
        // default_value.
        if (meta_data == null || !meta_data.containsKey(key)) {
            return default_value;
        }
        // String.valueOf turns numbers and booleans from the manifest into text, and a key present
        // with a null value into "null".
        return String.valueOf(meta_data.get(key));
    }

    /** The installed app that serves the phone link service, or null when there is none. */
    public static ApplicationInfo getValidSeldaNixHall(Context context) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent(LINK_SERVICE_ACTION), 0);
        // When several apps serve the action, the first match the package manager returns is used;
        // no ordering is applied here.
        if (services == null || services.isEmpty() || services.get(0).serviceInfo == null) {
            return null;
        }
        return services.get(0).serviceInfo.applicationInfo;
    }
}
