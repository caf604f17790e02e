/*
 * Registers the utility modules of the TV activity in stages tied to browser lifecycle callbacks.
 * SystemHelper is created with the helper. When the browser starts, the JavaScript bridge, HTTP
 * server helper, download manager and payment helper are added. When the browser is ready, the
 * package manager, HTTP proxy, location modules and volume control are added, and most of them are
 * exposed to page JavaScript through the ContentViewProxy registered under "BrowserHelper". When
 * the homepage is ready, saved downloads are restored and, for seed builds, germination script is
 * injected. onDownload hands browser downloads to the DownloadManager.
 */
package org.chromium.caster_receiver_apk;

import android.util.Log;

import cn.seldanix.baidulocation.BaiduLoc;
import cn.seldanix.base.HttpProxy;
import cn.seldanix.base.HttpServerHelper;
import cn.seldanix.process_utils.ReleaseTvConfig;

import java.io.IOException;

import org.chromium.caster_receiver_apk.SubModule.BaiduLocJSCallback;
import org.chromium.caster_receiver_apk.SubModule.ContentShellJavascriptBridge;
import org.chromium.caster_receiver_apk.SubModule.DownloadManager;
import org.chromium.caster_receiver_apk.SubModule.PaymentHelper;
import org.chromium.caster_receiver_apk.SubModule.SeldanixPackageManager;
import org.chromium.caster_receiver_apk.SubModule.SeedGermination;
import org.chromium.caster_receiver_apk.SubModule.SystemHelper;
import org.chromium.caster_receiver_apk.SubModule.VolumeControl;
import org.chromium.content.browser.ContentViewProxy;

public class UtilsHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "UtilsHelper";

    public UtilsHelper(TvMainActivity main_activity){
        super(main_activity);
        putModule(new SystemHelper(main_activity));
    }

    @Override
    public void onBrowserStarting(){
        putModule(new ContentShellJavascriptBridge(tv_main_activity_));
        putModule(new HttpServerHelper());
        // quickGet needs a ContentViewProxy to be registered already when the browser starts.
        DownloadManager download_manager = new DownloadManager(tv_main_activity_, tv_main_activity_.quickGet(ContentViewProxy.class));
        putModule(download_manager);
        putModule(new PaymentHelper(tv_main_activity_));
    }

    @Override
    public void onBrowserReady(){
        ContentViewProxy content_view_proxy = tv_main_activity_.getModule("BrowserHelper", ContentViewProxy.class);
        putModule(new SeldanixPackageManager(tv_main_activity_.getActualActivity()));
        putModule(new HttpProxy());
        try{
            // If the proxy fails to start, the error is only logged; setup continues and the proxy
            // is still exposed to JavaScript below.
            getModule(HttpProxy.class).startProxy();
        }catch(IOException e){
            Log.e(TAG, "start http proxy fail due to " + e.getMessage());
            e.printStackTrace();
        }
        // Add js-java interfaces
        content_view_proxy.addJavascriptInterface(getModule(ContentShellJavascriptBridge.class), "jContentShellJBridge");
        content_view_proxy.addJavascriptInterface(getModule(DownloadManager.class), "jDownloadManager");
        content_view_proxy.addJavascriptInterface(getModule(SeldanixPackageManager.class), "jPackageManager");
        content_view_proxy.addJavascriptInterface(getModule(HttpProxy.class), "jHttpProxy");

        // Errors from creating the location modules are caught one at a time, so a failure in
        // either is logged and skipped, and the volume control below is still set up.
        try{
            putModule(BaiduLoc.getInstance(tv_main_activity_.getActualActivity()));
        }catch (Error e){
            Log.e(TAG, "baidu location init fail");
        }
        try{
            putModule(new BaiduLocJSCallback(tv_main_activity_.getActualActivity(), content_view_proxy));
        }catch (Error e){
            Log.e(TAG, "BaiduLocJSCallback init fail");
        }

        putModule(new VolumeControl(tv_main_activity_));
        content_view_proxy.addJavascriptInterface(getModule(VolumeControl.class), "jVolumeController");
    }

    @Override
    public void onHomepageReady(){
        // Downloads are restored only after the homepage loads, once the DownloadManager from
        // onBrowserStarting exists.
        getModule(DownloadManager.class).restoreDownloadList();

        // Germination script is injected only when the release config marks this build as a seed.
        if (ReleaseTvConfig.getConfig(tv_main_activity_.getActualActivity()).mIsSeed) {
            SeedGermination.injectGerminationJs(tv_main_activity_.quickGet(ContentViewProxy.class));
        }
    }

    public void onSeldaNixClientBridgeInited() {}

    public void onDownload(String download_url, String origin_download_url, String suggest_name, String mime_type, long total_size_bytes){
        getModule(DownloadManager.class).downloadFile(download_url, origin_download_url, suggest_name, mime_type, total_size_bytes);
    }
}
