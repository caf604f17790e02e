package com.seldanix.service_client;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.dyload_base.base_utils.HttpCommunication;
import cn.seldanix.process_utils.HttpDownload;
import cn.seldanix.process_utils.MathProxy;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceSdkUpdater {
	private static final String TAG = "ServiceSdkUpdater";
	
	private Context mContext;
	private static ServiceSdkUpdater sInstance = null;
	private Handler mCheckUpdateThreadHandler = null;
	Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	
	public interface Controller {
		void onFinished();
		void waitDone();
	}
	
	private Controller mController = null;
	
	private HandlerThread mCheckUpdateThread;
	
	private ServiceSdkUpdater(Context ctx, Controller c) {
		mContext = ctx;
		
		mController = c;
		mCheckUpdateThread = new HandlerThread("sdk_updater");
		mCheckUpdateThread.start();
		mCheckUpdateThreadHandler = new Handler(mCheckUpdateThread.getLooper());
	}
	
	public static void init(Context ctx, Controller c) {
		
		if(sInstance == null) {
			sInstance = new ServiceSdkUpdater(ctx, c);
		} else {
			Log.i(TAG, "Already inited");
		}

		Log.i(TAG, "init() DONE");
	}
	
	public static void startChecking() {
		if(sInstance == null) {
			Log.e(TAG, "Not inited...");
		} else {
			sInstance.startCheckingInternal();
			
			Log.i(TAG, "startChecking() DONE");
		}
	}
	
	public static void waitDone() {

		if(sInstance == null || sInstance.mController == null) {
			Log.e(TAG, "waitDone(): update not started");
		} else {
			sInstance.mController.waitDone();
		}
	}
	
	private void startCheckingInternal() {
		mCheckUpdateThreadHandler.post(mCheckNewVersionWithServer);
	}
	
	private void downloadAndReplaceWithNewDex(int new_vercode, String file_url, final String md5) {
		String full_url = file_url + "?vercode=" + new_vercode;
		
		final String dex_file_full_path = "/data/data/" + mContext.getPackageName() + "/dex/seldanix_sdk_core_client.dex";
		final String new_dex_file_full_path = dex_file_full_path + "_new";
		
		// first download to a temp file
		new HttpDownload(full_url, new_dex_file_full_path, new HttpDownload.StatusCallback() {
			
			@Override
			public void onProgress(double percent) {
				Log.i(TAG, "downloadNewDex(): file downloading");
			}
			
			@Override
			public void onDone() {
				Log.i(TAG, "downloadNewDex(): file download done");
				
				if(MathProxy.checkMd5sum(new_dex_file_full_path, md5)) {
					File old_lib_file = new File(dex_file_full_path);
					File new_lib_file = new File(new_dex_file_full_path);
					
					old_lib_file.delete();
					new_lib_file.renameTo(old_lib_file);
				}
				
				closeUpdater();
			}
			
			@Override
			public void onError(int error_code) {
				Log.i(TAG, "downloadNewDex(): file download error, error_code=" + error_code);
				DiskIOUtils.deleteFileOrDir(new_dex_file_full_path);
				closeUpdater();
			}
		}, mCheckUpdateThreadHandler);
	}
	
	private void closeUpdater() {
		if(mController != null) {
			mController.onFinished();
		}
		
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				mCheckUpdateThreadHandler = null;
				mCheckUpdateThread.quit();
				mCheckUpdateThread = null;
				sInstance = null;
			}
		});
	}
	
	private Runnable mCheckNewVersionWithServer = new Runnable() {
		@Override
		public void run() {
			
			// make get new file request
			LocalDexLibInfo dex_lib_info = new LocalDexLibInfo(mContext, LocalDexLibInfo.TYPE_CLIENT, 0);
			String current_vername;
			String current_vercode;
			String request_json_str;
			
			try {
				JSONObject lib_info_json = new JSONObject(dex_lib_info.getLibInfoJson());
				
				current_vername = lib_info_json.getString("VersionName");
				current_vercode = lib_info_json.getString("VersionCode");
				JSONObject request_json = new JSONObject();
				
				request_json.put("vername", current_vername);
				request_json_str = request_json.toString();
			} catch (JSONException e) {
				Log.e(TAG, "checkNewVersionWithServer(): build request failed");
				closeUpdater();
				return;
			}
			
			String url;
			try {
				url = "https://service.dexhost.example/v1/dex/get_dex_info.php?";
				url += "data=" + URLEncoder.encode(request_json_str, "UTF-8");
				Log.d(TAG, "checkNewVersionWithServer(): request url=" + url);
				String json_str = HttpCommunication.getFileStringFromServerNoCache(url);
				Log.i(TAG, "checkNewVersionWithServer(): return json=" + json_str);
			
				JSONObject attr_json = new JSONObject(json_str);
				if(attr_json.has("md5") == false) {
					closeUpdater();
					return;
				}
			
				String md5 = attr_json.getString("md5");
				if(attr_json.has("url") == false) {
					closeUpdater();
					return;
				}
			
				String download_url = attr_json.getString("url");
			
				if(attr_json.has("vercode") == false) {
					closeUpdater();
					return;
				}
			
				int server_file_vercode = Integer.parseInt(attr_json.getString("vercode"));
				Log.i(TAG, "checkNewVersionWithServer(): parse info success, vercode current=" + current_vercode + " server=" + server_file_vercode);
				if(server_file_vercode > Integer.parseInt(current_vercode)) {
					downloadAndReplaceWithNewDex(server_file_vercode, download_url, md5);
				} else {
					closeUpdater();
				}
			} catch (Exception e) {
				Log.e(TAG, "checkNewVersionWithServer(): get dex file information from service failed");
				e.printStackTrace();
				
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw, true));
				String str = sw.toString();
				Log.e(TAG, "==========");
				Log.e(TAG, str);
				Log.e(TAG, "Class error");
				closeUpdater();
			}
		}
	};
	
	
	
}
