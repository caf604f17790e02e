package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.HttpCommunication;
import cn.seldanix.process_utils.ReleaseTvConfig;

import com.seldanix.h5runtime.RuntimeProxy;
import com.seldanix.h5runtime.tools.LocalJsManager;
import com.seldanix.h5runtime.tools.PageUpdater;

import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

public class QHomePageUpdater extends PageUpdater{
	private static final String TAG="QHomePageUpdater";
	/**
	 * Name under which LocalJsManager stores, validates and locates the local home page copy.
	 */
	private static String HOME_PAGE_NAME = "SeldaNixHome";
	public static int LAST_NONE_LOCAL_APK_VERSION = 3364;

	private static final String INVALID_TYPE = "unknown";
	private static final String TAG_IS_LOCAL = "IsLocal";
	private static final int IS_LOCAL_YES = 1;
	private static final int IS_LOCAL_NO = -1;
	private static final int IS_LOCAL_UNKNOWN = 0;
	/**
	 * Makes sure the IsLocal preference is written only on the first getUrl call of each instance.
	 */
	private boolean mLocalStatusRecorded = false;

	Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	private int mOldLauncherResult = -1;
	private Object mHomePageTypeLock = new Object();
	private String mHomePageType=null;
	private boolean mHomepageReady=false;
	RuntimeProxy mRuntimeProxy = null;
	Context mContext = null;

	public QHomePageUpdater(Context ctx, RuntimeProxy runtime_proxy, LocalJsManager js_manager){
		super(ctx,js_manager,HOME_PAGE_NAME);
		mRuntimeProxy = runtime_proxy;
		mContext = ctx;
		boolean use_local_home_page = LocalReleaseTvConfig.getConfig(ctx).mUseLocalHomePage;
		if(use_local_home_page){
			int is_local_status = getPreviousStatus().getInt(TAG_IS_LOCAL, IS_LOCAL_UNKNOWN);
			Log.i(TAG,"QHomePageUpdater(): is_local_status=" + is_local_status);
			// On a first start (nothing recorded) or after a local start, the bundled asset is
			// extracted. A recorded -1 skips extraction.
			if((is_local_status == IS_LOCAL_UNKNOWN) || (is_local_status == IS_LOCAL_YES)){
				extractFromAsset(false);
			}else{
				Log.i(TAG,"QHomePageUpdater(): Not extract local homepage when tv_config dynamic change to local");
			}
			// 只有使用 LocalHomePage, 才检测首页是否缺失
			// 注册开机升级
			BootUpdateCenter.getCenter(ctx).registerUpdater(BootUpdateCenter.ID_HOMEPAGE_HTML, true, 30*1000, new Runnable(){
				@Override
				public void run(){
					// Calls the base update directly, bypassing this class's softwareUpdate
					// overload and its script callback. Both outcomes call updateDone, so the
					// homepage ID is marked finished even on error.
					QHomePageUpdater.super.softwareUpdate(null,new PageUpdater.UpdateCallbacks() {
						public void onSuccess(boolean has_new_version) {
							BootUpdateCenter.getCenter(mContext).updateDone(BootUpdateCenter.ID_HOMEPAGE_HTML);
						}
						public void onError(int error_no, String error_info) {
							BootUpdateCenter.getCenter(mContext).updateDone(BootUpdateCenter.ID_HOMEPAGE_HTML);
						}
					});
				}
			});
		}
		Handler main_thread_handler = new Handler(Looper.getMainLooper());
		// After 15000 ms, logs a user-log error if onHomepageReady has not been called. The getUrl
		// call inside may also record the IsLocal status for the first time.
		main_thread_handler.postDelayed(new Runnable(){
			public void run(){
				if(!mHomepageReady){
					logError("starting take over 10 seconds, url=" + getUrl());
				}
			}
			},15000);
	}
	public void onHomepageReady(){
		mHomepageReady = true;
	}
	/**
	 * Computed once under the lock and cached. For example, ".../homepage/tv_a/home.html" gives
	 * "tv_a". A URL with no "homepage/", or with no "/home" after it, gives "unknown". The end
	 * search runs only when the start keyword was found.
	 */
	public String getPageName(){
		synchronized(mHomePageTypeLock){
			if(mHomePageType == null){
				String home_url = ReleaseTvConfig.getConfig(mContext).mHomePageUrl;
				final String start_keyword = "homepage/";
				final String end_keyword = "/home";
				int keyword_pos = home_url.indexOf(start_keyword);
				int keyword_start = keyword_pos + start_keyword.length();
				int keyword_end = keyword_pos < 0 ? -1 : home_url.indexOf(end_keyword, keyword_start);
				if(keyword_pos >= 0 && keyword_end >= 0) {
					mHomePageType = home_url.substring(keyword_start,keyword_end);
				}else{
					mHomePageType = INVALID_TYPE;
				}
			}
			return mHomePageType;
		}
	}
	
	// 手动强制升级函数, 可以由外部调用
	public void softwareUpdate(final String other_update_folder, final String callback_js_func){
		// With the local page disabled this does nothing, so the script callback is never called.
		boolean use_local_home_page = LocalReleaseTvConfig.getConfig(mContext).mUseLocalHomePage;
		if(use_local_home_page){
			PageUpdater.UpdateCallbacks update_callback = null;
			// With a null callback function name, the base update runs and reports nothing back to
			// the page.
			if(callback_js_func != null){
				update_callback = new PageUpdater.UpdateCallbacks() {
					public void onSuccess(boolean has_new_version) {
						mMainThreadHandler.post(new Runnable(){
							public void run(){
								mRuntimeProxy.evaluateJavaScript(callback_js_func + "('success')");
							}
						});
					}
					public void onError(final int error_no, final String error_info) {
						mMainThreadHandler.post(new Runnable(){
							public void run(){
								// JSONObject.quote makes error_info a valid script string. For
								// example, callback "cb", error 3 and info x produce cb('error',
								// 3, "x").
								mRuntimeProxy.evaluateJavaScript(callback_js_func + "('error', " + error_no + ", " + JSONObject.quote(error_info) +")");
							}
						});
					}
	
				};
			}
			super.softwareUpdate(other_update_folder, update_callback);
		}
	}

	@Override
	public boolean isBootupUpdatingDone() {
		boolean use_local_home_page = LocalReleaseTvConfig.getConfig(mContext).mUseLocalHomePage;
		if(use_local_home_page){
			return super.isBootupUpdatingDone();
		}else{
			return true;
		}
	}
	@Override
	public String getUrl(){
		String url = super.getUrl();
		if(!mLocalStatusRecorded){
			setLocalStatus(url.indexOf("file://") == 0);
			mLocalStatusRecorded = true;
		}
		return url;
	}

	@Override
	protected String buildHomepageUrl(){
		String valid_homepage_url;
		boolean use_local_home_page = LocalReleaseTvConfig.getConfig(mContext).mUseLocalHomePage;
		// The local path is used only when the config enables it and the cached copy is valid.
		if(use_local_home_page && mLocalJsManager.isValid(HOME_PAGE_NAME)){
			valid_homepage_url = mLocalJsManager.getHtmlPath(HOME_PAGE_NAME); // 本地缓存版本
		}else{
			valid_homepage_url = ReleaseTvConfig.getConfig(mContext).mHomePageUrl;
		}
		return valid_homepage_url;
	}

	/**
	 * Passes the folder found by discovery to setSoftwareUpdateInfo. A failed lookup passes null.
	 */
	protected void onSoftwareUpdate(){
		String page_name = getPageName();
		
		String url_from_discovery = getUpdateFolderFromDiscovery(page_name);
		Log.i(TAG,"onSoftwareUpdate(): URL from discovery=" + url_from_discovery);
		setSoftwareUpdateInfo(url_from_discovery);
	}
	
	// 两个接口做同样的级联
	@Override
	public int getVersion(){
		// Both getVersion and isBootupUpdatingDone fall back the same way when the local page is
		// disabled.
		boolean use_local_home_page = LocalReleaseTvConfig.getConfig(mContext).mUseLocalHomePage;
		if(use_local_home_page){
			return super.getVersion();
		}else{
			return 0;
		}
	}

	private String getUpdateFolderFromDiscovery(String page_name){
		String api_url= "https://lookup-service.example/entrance_v1.php";
		// The elapsed-realtime milliseconds serve as both the timestamp parameter and the key for
		// the token. A null token is replaced by a fixed string.
		String key_string = String.valueOf(SystemClock.elapsedRealtime());
		String token_string = mLocalJsManager.getParserToken(key_string);
		if(token_string == null){
			token_string = "DISCOVERY_TOKEN_PLACEHOLDER";
		}
		Log.i(TAG,"key=" + key_string);

		StringBuilder url_builder = new StringBuilder();
		url_builder.append(api_url);
		url_builder.append("?" + "category=" + "homepage");
		url_builder.append("&" + "subtype=" + page_name);
		url_builder.append("&" + "timestamp=" + key_string);
		url_builder.append("&" + "token=" + token_string);
		Log.d(TAG, "getUpdateFolderFromDiscovery(): url=" + api_url + ", subtype=" + page_name);
		String discovery_str =null ;
		try {
			discovery_str = HttpCommunication.getFileStringFromServer(url_builder.toString());
		} catch (Exception e1) {
			e1.printStackTrace();
			discovery_str = null;
		}
		Log.i(TAG,"getUpdateFolderFromDiscovery(): result=" + discovery_str);
		String ret="failed";
		String url = null;
		if(discovery_str != null){
			try{
				JSONObject discovery_json = new JSONObject(discovery_str);
				ret = discovery_json.getString("ajaxResult");
				url = discovery_json.getString("url");
			}catch (JSONException e) {
				Log.e(TAG,"getUpdateFolderFromDiscovery(): JSON error");
			}
		}
		// Returns the url only when ajaxResult is "success". Network failure, bad JSON or any
		// other result gives null. If ajaxResult is "success" but url is missing, the JSON
		// exception leaves url null and null is returned.
		if(ret.equals("success")){
			return url;
		}else{
			return null;
		}
	}
	private void logError(String err_name){
		JSONObject title_json = new JSONObject();
		try {
			title_json.put("type", "updater");
			title_json.put("subType", "QHomePageUpdater");
		} catch (JSONException e) {
			Log.e(TAG,"logError(): JSON error");
		}

		// The title is the JSON built above, holding type "updater" and subType
		// "QHomePageUpdater", and the message is err_name.
		UserLog.packUserLogMessage(UserLog.USER_ACTION_MAINPAGE_ERROR, 0, null, title_json.toString(), err_name, true);
	}
	//----------------------------------------------
	//---------Check how Pagetor start this time-----------
	//----------------------------------------------
	private Bundle getPreviousStatus(){
		// Copies only the IsLocal int into a Bundle, defaulting to 0 when it was never written.
		SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences("qhome_local_page", Context.MODE_PRIVATE);
		Bundle status = new Bundle();
		status.putInt(TAG_IS_LOCAL, prefs.getInt(TAG_IS_LOCAL, IS_LOCAL_UNKNOWN));
		return status;
	}
	private void setLocalStatus(boolean is_local){
		SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences("qhome_local_page", Context.MODE_PRIVATE);
		prefs.edit().putInt(TAG_IS_LOCAL, is_local? IS_LOCAL_YES : IS_LOCAL_NO).apply();
	}
}
