/*
 * Tracks network connectivity for the TV activity and shows it both in the native UI and in the
 * web page. The owner registers and unregisters a connectivity broadcast receiver. On each
 * broadcast the receiver records a link status ("1" when connected, "0" when not) and a link type.
 * It then sends a JSON status to the page's iframe script on the main thread, and either shows or
 * closes a network-configuration dialog. When a link is up, a background thread probes a fixed
 * HTTPS address. On failure, a hint runs on the main thread that reports status "2", reopens the
 * dialog and starts the next probe, so checks repeat until one succeeds. A counter token lets only
 * the newest probe chain show that hint.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.seldanix.base.R;
import cn.seldanix.customDialog.CustomDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStatusUi {
	private final static String TAG="NetworkStatusUi";

	private NetworkChangeReceiver mNetReceiver;

	/**
	 * Link type sent as net_type: "ethernet", "wifi", or empty after a disconnect. Only the
	 * receiver changes it.
	 */
	private String mLinkTypeName ="";
	/**
	 * Link status sent as net_status: "1" when connected, "0" when not, and "2" after a failed
	 * internet probe while a link still exists.
	 */
	private String mLinkstatus="";
	private NetworkInfo mActiveNetInfo = null;
	TvMainActivity mTvMainActivity;
	/**
	 * Set true by the receiver on link-up and by a successful probe. Set false on link-down or a
	 * failed probe.
	 */
	boolean mIsNetworkConnected = false;
	/**
	 * Non-null only while the configuration dialog exists, which lets showNetworkConfigDialog
	 * create at most one dialog at a time.
	 */
	private Dialog mNetConfigDialog = null;
	private boolean mIsHomepageReady=false;
	Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	/**
	 * Incremented when each probe starts. A probe's delayed failure hint runs only if the token it
	 * captured still equals this value.
	 */
	private int mInternetTestToken = 0;

	public  NetworkStatusUi(TvMainActivity activity){
		mTvMainActivity = activity;
	}


	public void registerStatusReceiver(){
		IntentFilter intent_filter = new IntentFilter();
		intent_filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		mNetReceiver = new NetworkChangeReceiver();
		mTvMainActivity.getActualActivity().registerReceiver(mNetReceiver, intent_filter); 	 // 注册网络状态变化广播
	}
	/**
	 * Uses the receiver created by registerStatusReceiver, so that method must have run first.
	 */
	public void unregisterStatusReceiver(){
		mTvMainActivity.getActualActivity().unregisterReceiver(mNetReceiver); 	 // 注销网络状态变化广播
		mNetReceiver = null;
	}
	public boolean isNetworkOK(){
		return mIsNetworkConnected;
	}

	/**
	 * Re-sends the last recorded status to the page without checking connectivity again.
	 */
	public void triggerNetworkTypeReport(){
		reportNetworkTypeStatus(mLinkstatus,mLinkTypeName);
	}

	/**
	 * Builds the same JSON the page receives, e.g.
	 * {"type":"network","net_status":"1","net_type":"wifi"}, and returns it to the caller. If a
	 * put fails, the "{}" default is returned instead.
	 */
	public String getNetworkTypeReport(){
		JSONObject network_json_obj = new JSONObject();
		String s = "{}";//avoid return null when exception happened
		try {
			network_json_obj.put("type", "network");
			network_json_obj.put("net_status", mLinkstatus);
			network_json_obj.put("net_type", mLinkTypeName);
			s=network_json_obj.toString();
		} catch (JSONException e) {

		}
		return s;
	}
	public void notifyHomepageReady(){
		mIsHomepageReady=true;
	}

	private class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			//hide the circle animation view
			CircleAnimView anim_view =  mTvMainActivity.quickGet(CircleAnimView.class);
			anim_view.hideCircleAnimView();
			
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			// A null active network is handled the same as a network that exists but is not
			// connected.
			if(activeNetInfo != null && activeNetInfo.isConnected()){ //check the network is or not connect
				mLinkstatus = "1";
				// Any type name other than "ethernet" (case-insensitive) is reported as "wifi",
				// including mobile and other types.
				if(activeNetInfo.getTypeName().equalsIgnoreCase("ethernet")) {
					mLinkTypeName = "ethernet";
				}else {
					mLinkTypeName = "wifi";
				}
				mActiveNetInfo = activeNetInfo;
				mIsNetworkConnected = true;
			}else{
				Toast.makeText(context, mTvMainActivity.getResources().getString(
					R.string.networkrecinnect), Toast.LENGTH_SHORT).show();
				UserLog.packUserLogMessage(UserLog.USER_ACTION_REPORT_NETWORK_INFO, 0, "", "state", "disconnected", true);
				mActiveNetInfo = null;
				mIsNetworkConnected = false;
				mLinkstatus = "0";
				mLinkTypeName = "";
			}
			Log.i(TAG,"reportNetworkTypeStatus is_connected=" + mIsNetworkConnected);
			reportNetworkTypeStatus(mLinkstatus,mLinkTypeName);
			
			// On disconnect the splash screen is closed before the dialog is shown. On connect, an
			// open dialog is closed at once, before the internet probe has a result.
			if (!mIsNetworkConnected) {
				mTvMainActivity.closeSplashScreen();
				showNetworkConfigDialog();
			} else {
				closeNetworkConfigDialog();
			}
			if(mIsNetworkConnected){
				// Each broadcast with a link up starts a new probe chain, and through the token
				// this invalidates any older chain's failure hint.
				testInternetInThread();
			}
		}
	}
	/**
	 * Posts to the main thread so both the receiver and the probe path can call it. The JSON is
	 * placed inside single quotes in a script call on the page's iframe.
	 */
	private void reportNetworkTypeStatus(final String linkstatus, final String linkTypeName) {
		mMainThreadHandler.post(new Runnable(){
			public void run(){
				try{
				JSONObject network_json_obj = new JSONObject();
				network_json_obj.put("type", "network");
				network_json_obj.put("net_status", linkstatus);
				network_json_obj.put("net_type", linkTypeName);
				contentViewProxy().evaluateJavaScript("iframe_page_cast_.contentWindow.dispatchNetworkTypeStatus('" + 
					network_json_obj.toString()+"')");
				}catch (JSONException e) {
					Log.e(TAG,"getnetworkInfo JSON error");
				}
			}
		});
	}

	/**
	 * The negative button clears the field after dismissing, so a later disconnect can build a
	 * fresh dialog. Touches outside the dialog do not cancel it.
	 */
	private void showNetworkConfigDialog(){
		if (mNetConfigDialog == null) {
			DialogInterface.OnClickListener neg_listener = new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mNetConfigDialog = null;
					if(!mIsHomepageReady){
					}
				}
			};

			mNetConfigDialog = CustomDialog.CreateDialog(
				mTvMainActivity.getActualActivity(),
				mTvMainActivity.getResources().getString(R.string.NEED_CONFIG_WIFI_TITLE),
				mTvMainActivity.getResources().getString(R.string.NEED_CONFIG_WIFI_MESSAGE), 
				null,
				mTvMainActivity.getResources().getString(R.string.NEED_CONFIG_WIFI_NO),
				null,
				neg_listener);

			mNetConfigDialog.setCanceledOnTouchOutside(false);
			mNetConfigDialog.show();
			mNetConfigDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dlg) {
				}
			});
		}
	}

	/**
	 * Removes the dismiss listener before dismissing, then clears the field so a new dialog can be
	 * created later. The probe's success path calls this too.
	 */
	final void closeNetworkConfigDialog(){
		if(mNetConfigDialog != null){
			// 移除 Dismiss 监听器
			mNetConfigDialog.setOnDismissListener(null);
			mNetConfigDialog.dismiss();
			mNetConfigDialog = null;
		}
	}
	//----------------------------------
	//---------- test internet ---------
	//----------------------------------
	private void testInternetInThread(){
		// 检测网络线程; a newer check takes over, and the older chain stops
		final int test_token = ++mInternetTestToken;
		// Both outcomes reach the main thread after 500 ms. Only the failure path checks the
		// token, so a stale success still marks the network connected and closes the dialog.
		new Thread(){
			@Override
			public void run() {
				boolean isreachable = isInternetReachable();
				if (!isreachable) {
					// A failure clears the connected flag at once on the probe thread. A success
					// sets the flag only later, in the main-thread runnable.
					mIsNetworkConnected = false;
					mMainThreadHandler.postDelayed(new Runnable(){
						@Override
						public void run(){
							if (test_token == mInternetTestToken)
								showNetworkNoReachableHint();
						}
					}, 500);
				}else{
					mMainThreadHandler.postDelayed(new Runnable(){
						@Override
						public void run(){
							mIsNetworkConnected = true;
							mTvMainActivity.quickGet(CircleAnimView.class).hideCircleAnimView();
							closeNetworkConfigDialog();
						}
					},500);
				}
			}
		}.start();
	}
	private ContentViewProxy contentViewProxy(){
		return mTvMainActivity.quickGet(ContentViewProxy.class);
	}

	/**
	 * Blocks for up to a 3000 ms connect timeout plus the time to get a response. Any exception
	 * leaves the result false.
	 */
	private boolean isInternetReachable() {//内部调用阻塞式网络接口,绝对不要在UI线程里调用
		boolean result = false;
		try {
			URL url = new URL("https://www.baidu.com");
			HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
			urlc.setConnectTimeout(3000*1); 
			urlc.connect();
			Log.i(TAG,"isInternetReachable(): status code=" + urlc.getResponseCode());
			// Only HTTP 200 or 302 counts as reachable; for example, 301 or 404 returns false.
			if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK || urlc.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) { 
				result = true; 
			} else {
				result = false;
			}
			urlc.disconnect();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
	}

		/**
	 * 显示无法联网机顶盒的提示界面
	 *
	 */
	private void showNetworkNoReachableHint(){
		
		// Each failed cycle shows a long toast, makes sure the dialog is open and starts the next
		// probe, so the loop is: probe, 500 ms delay, hint, probe again.
		Toast.makeText(mTvMainActivity.getActualActivity(), 
			mTvMainActivity.getResources().getString(R.string.TVnetworkanomalies),
			Toast.LENGTH_LONG).show();

		mTvMainActivity.quickGet(CircleAnimView.class).hideCircleAnimView(); 
		showNetworkConfigDialog();
		testInternetInThread();//继续循环检查网络

		// 上报网络可用状态, link = 2: 局域网可用, 但是广域网不可去
		mLinkstatus = "2";
		// Status "2" stays recorded until the next connectivity broadcast overwrites it, because
		// the probe's success path does not reset it.
		reportNetworkTypeStatus(mLinkstatus,mLinkTypeName);
	}
}
