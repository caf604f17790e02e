/*
 * Lets a web page choose which control page the paired phone shows for the current tab, and
 * remembers that choice per tab. SetControlPage stores the JSON setting on the active shell's
 * PageTab and, on the main thread, sends its "url" to the TV bridge client. The tab-switch
 * listener is registered in the constructor. When the newly active tab declares
 * has_phone_control_page, it replays that tab's stored setting; otherwise it resets the phone to
 * about:blank.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.seldanix.h5runtime.PageTab;
import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.JavascriptInterface;
import org.chromium.content_shell.ShellManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供给手机上的页面去启动遥控手机的调用
 */
public class OpenPhoneControlPage {
	private static final String TAG="OpenPhoneControlPage";
	/**
	 * The "no control page" setting. Its about:blank url goes through the same path as a setting
	 * supplied by a page.
	 */
	private static final String NO_CONTROL_SETTING = "{\"url\":\"about:blank\"}";
	private Context mContext;
	private SeldaNixTvBridgeClient mSeldaNixTvBridgeClient;
	private ShellManager mShellManager;
	private Handler mMainThreadHandler;

	public OpenPhoneControlPage(TvMainActivity main_activity, SeldaNixTvBridgeClient tv_bridge_client){
		mMainThreadHandler = new Handler(Looper.getMainLooper());
		mContext = main_activity.getActualActivity();
		mSeldaNixTvBridgeClient = tv_bridge_client;
		mShellManager = main_activity.getRuntimeProxy().getShellManager();
		mShellManager.addTabSwitchListener(mTabSwitchListener);
	}

	/**
	 * Does nothing when there is no active shell. A tab whose settings fail to parse, or that
	 * lacks the flag, counts as having no control page and is reset.
	 */
	ShellManager.TabSwitchListener mTabSwitchListener = new ShellManager.TabSwitchListener(){
		@Override
		public void onTabSwitchTo(String to_tab){
			if(mShellManager.getActiveShell() != null){
				PageTab page_tab_info = (PageTab)mShellManager.getActiveShell().getExData();
				boolean has_phone_control_page=false;
				// has phone control setting
				try{
					JSONObject setting_obj = new JSONObject(page_tab_info.getSettings());
					if(setting_obj.has("has_phone_control_page")){
						has_phone_control_page = setting_obj.getBoolean("has_phone_control_page");
					}
				}catch (JSONException e) {
					Log.w(TAG,"onTabSetting(): JSON error has_phone_control_page");
				}
				if(has_phone_control_page){
					// If a tab declares a control page but has not yet called SetControlPage, the
					// phone keeps whatever page it had before.
					if(page_tab_info.getPhonePageSetting() != null){
						setControlPageInternal(page_tab_info.getPhonePageSetting());
					}else{//no set yet, no JS method called
						Log.i(TAG,"onTabSwitch(): No set page URL yet for tab name=" + page_tab_info.getTabName());
					}
				}else{//no control page
					// Goes through SetControlPage, so the about:blank setting is also stored on
					// the newly active tab and replayed if the tab later declares a control page.
					ResetControlPage();
				}
			}
		}
	};

	/**
	* JS interface method. Set phone control page setting and apply.
	* 手机端遥控页面接口
	*/
	@JavascriptInterface
	public void SetControlPage(final String setting_json){
		Log.i(TAG,"SetControlPage, json=" + setting_json);
		// The setting is stored on whichever tab is active when the posted runnable runs, not
		// necessarily the tab that was active when the call was made.
		mMainThreadHandler.post(new Runnable(){
			@Override 
			public void run(){
				PageTab page_tab_info = (PageTab)mShellManager.getActiveShell().getExData();
				page_tab_info.setPhonePageSetting(setting_json);
				setControlPageInternal(setting_json);
			}
		});
	}

	/**
	 * A setting that is not valid JSON or has no "url" string is logged and dropped. Otherwise the
	 * URL is sent to the bridge with the fixed version "0.0.0".
	 */
	private void setControlPageInternal(String setting_json){
		String control_url;
		try{
			JSONObject setting_obj = new JSONObject(setting_json);
			control_url = setting_obj.getString("url");
		}catch (JSONException e) {
			Log.e(TAG,"SetControlPage(): JSON error");
			return;
		}
		SeldaNixTvBridgeClient.ControlPageSetting page_setting = new SeldaNixTvBridgeClient.ControlPageSetting(control_url, "0.0.0");
		mSeldaNixTvBridgeClient.changeControlPage(page_setting);
	}

	/** 
	* Reset phone control page to none
	*切换到没有遥控页面的TAB的时候被调用
	*
	*/
	@JavascriptInterface 
	public void ResetControlPage(){
		SetControlPage(NO_CONTROL_SETTING);
	}

	/**
	*目前之前的手机遥控页面设置已废除
	*/
	@JavascriptInterface 
	public void ResetSavedControlPage(){
		// Still callable from pages, but it only logs.
		Log.e(TAG,"ResetSavedControlPage(): this is deprecated API");
	}
}
