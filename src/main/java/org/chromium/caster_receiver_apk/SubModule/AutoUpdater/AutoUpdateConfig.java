/*
 * Process-wide singleton that resolves and caches the discovery URLs for full APK updates and diff
 * updates. initial must be called first, since the getters read debug settings through mContext
 * and fetch a token through mContentViewProxy. Each URL is looked up once and kept until a
 * matching debug setter clears it, so the next getter call resolves it again.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateDiscoveryUtils;

import org.chromium.content.browser.ContentViewProxy;

public class AutoUpdateConfig
{
    private static final String TAG = "AutoUpdater";

    private static AutoUpdateConfig mConfig = null;
    public static AutoUpdateConfig getInstance() {
        if (mConfig == null) {
            // Creation is checked again inside the lock so concurrent first calls do not both
            // construct an instance.
            synchronized(AutoUpdateBaseInfo.class) {
                if (mConfig == null) {
                    mConfig = new AutoUpdateConfig();
                }
            }
        }
        return mConfig;
    }

    private Context mContext = null;
    private String mManufacturer = null;
    private ContentViewProxy mContentViewProxy = null;

    private String mApkUpdatePackageInfoUrl = null;
    private String mDiffUpdateRelatedInfoUrl = null;

    private AutoUpdateConfig() {}

    public void initial(Context context, String manufacturer, ContentViewProxy content_view_proxy)
    {
        mContext = context;
        mManufacturer = manufacturer;
        mContentViewProxy = content_view_proxy;
    }

    public String getApkUpdateVersionInfoUrl()
    {
        // A cached value returns at once; a null result from discovery is not cached, so the
        // lookup repeats on the next call.
        if (mApkUpdatePackageInfoUrl != null)
        {
            return mApkUpdatePackageInfoUrl;
        }

        String subtype = getApkUpdateDebugType();
        if (subtype == null) 
        {
            subtype = "release";
        } 

        // The subtype is the debug type or "release", prefixed by the manufacturer when set, e.g.
        // manufacturer "vendor" with no debug type gives "vendor-release".
        if (mManufacturer != null) 
        {    
            subtype = mManufacturer + "-" + subtype;
        } 

        mApkUpdatePackageInfoUrl = getUrlFromDiscovery("apk-upgrade", subtype);
        Log.d(TAG, "getApkUpdateVersionInfoUrl: " + mApkUpdatePackageInfoUrl);

        return mApkUpdatePackageInfoUrl;
    }

    public String getDiffUpdateRelatedInfoUrl()
    {
        if (mDiffUpdateRelatedInfoUrl != null)
        {
            return mDiffUpdateRelatedInfoUrl;
        }

        String debug_url = getDiffUpdateDebugUrl();
        // An explicit debug URL overrides discovery and is cached as the result.
        if (debug_url != null)
        {
            mDiffUpdateRelatedInfoUrl = debug_url;
            return mDiffUpdateRelatedInfoUrl;
        }

        String subtype = getDiffUpdateDebugType();
        if (subtype == null) 
        {
            subtype = "release";
        } 

        if (mManufacturer != null) 
        {    
            subtype = mManufacturer + "-" + subtype;
        } 

        mDiffUpdateRelatedInfoUrl = getUrlFromDiscovery("diff-upgrade", subtype);
        Log.d(TAG, "getDiffUpdateRelatedInfoUrl: " + mDiffUpdateRelatedInfoUrl);

        return mDiffUpdateRelatedInfoUrl;
    }

    public String getApkUpdateDebugType()
    {
        return AutoUpdateBaseInfo.getApkUpdateDebugType(mContext);
    }

    public void setApkUpdateDebugType(String debug_type)
    {
        AutoUpdateBaseInfo.setApkUpdateDebugType(mContext, debug_type);
        // Dropping the cached URL makes the next getApkUpdateVersionInfoUrl call resolve again
        // with the new type.
        mApkUpdatePackageInfoUrl = null;
    }

    public String getDiffUpdateDebugUrl()
    {
        return AutoUpdateBaseInfo.getDiffUpdateDebugUrl(mContext);
    }

    public void setDiffUpdateDebugUrl(String debug_url)
    {
        AutoUpdateBaseInfo.setDiffUpdateDebugUrl(mContext, debug_url);
        mDiffUpdateRelatedInfoUrl = null;
    }

    public String getDiffUpdateDebugType()
    {
        return AutoUpdateBaseInfo.getDiffUpdateDebugType(mContext);
    }

    public void setDiffUpdateDebugType(String debug_type)
    {
        AutoUpdateBaseInfo.setDiffUpdateDebugType(mContext, debug_type);
        mDiffUpdateRelatedInfoUrl = null;
    }

    public String getAutoUpdateCacheDir(Context context)
    {
        return AutoUpdateBaseInfo.getAutoUpdateCacheDir(context);
    }

    private String getUrlFromDiscovery(String category, String subtype)
    {
        String token = ""; 
        // The elapsed-realtime key and the token the proxy derives from it are sent together to
        // the discovery lookup.
        String key = String.valueOf(SystemClock.elapsedRealtime()); 
        token = mContentViewProxy.getParserToken(key); 
        return AutoUpdateDiscoveryUtils.getUrlFromDiscovery(key, token, category, subtype); 
    }
}
