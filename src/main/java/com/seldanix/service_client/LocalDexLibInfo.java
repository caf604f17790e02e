package com.seldanix.service_client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.MathProxy;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalDexLibInfo {
	private static final String TAG = "LocalDexLibInfo";
	
	public static final int TYPE_SERVER = 1;
	public static final int TYPE_CLIENT = 2;

	private Context mContext;
	private String mLocalDexLibFolder;
	private String mLocalDexLibFile;
	private String mLocalDexLibFullPath;
	private Class<?> mServiceSdkGlobalClass = null;
	private String mOverridedLibInfo = null;
	private final Object mOpLock = new Object();
	private static final int DATA_BLOCK = 65536;
    private int mSlot = 0;

	public LocalDexLibInfo(Context ctx, int type) {
		buildDexLibInfo(ctx, type);
	}

	public LocalDexLibInfo(Context ctx, int type, int slot) {
		mSlot = slot;
		buildDexLibInfo(ctx, type);
	}

	public String getLibPath() {
		synchronized (mOpLock) {
			return mLocalDexLibFullPath;
		}

	}

	public String getLibInfoJson() {

		synchronized (mOpLock) {
			if (mOverridedLibInfo != null) {
				return mOverridedLibInfo;
			}

			String ver_code = "0";
			String ver_name = "0.0.0.0";

			try {
				ver_code = (String) mServiceSdkGlobalClass.getField(
						"SERVICE_VERCODE").get(null);
				ver_name = (String) mServiceSdkGlobalClass.getField(
						"SERVICE_VERNAME").get(null);
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw, true));
				String str = sw.toString();
				Log.e(TAG, "==========");
				Log.e(TAG, str);
				Log.e(TAG, "getLibInfoJson(): Class error");
			}

			JSONObject info_json = new JSONObject();
			try {
				info_json.put("VersionCode", ver_code);
				info_json.put("VersionName", ver_name);
				info_json.put("LibFileMD5",
						MathProxy.getFileMd5(mLocalDexLibFullPath));

				info_json.put("PacakgeName", mContext.getPackageName());
				return info_json.toString();

			} catch (JSONException e) {
				Log.e(TAG, "getLibInfoJson(): JSON error");
			}

			return null;
		}
	}

	public void overrideLibInfo(String new_lib_info) {
		synchronized (mOpLock) {
			mOverridedLibInfo = new_lib_info;
		}
	}

	private void buildDexLibInfo(Context ctx, int type) {
		synchronized (mOpLock) {
			mContext = ctx;
			mLocalDexLibFolder = "/data/data/" + mContext.getPackageName()
					+ "/dex/";

			if (type == TYPE_SERVER) {
				mLocalDexLibFile = "seldanix_sdk_core_server.dex";
			} else {
				mLocalDexLibFile = "seldanix_sdk_core_client.dex";
			}

			mLocalDexLibFullPath = mLocalDexLibFolder + mLocalDexLibFile;
			ensureLocalDexFile();
			loadLibrary();
		}

	}

	// if the dex file or its timestamp marker is missing, copy it from assets
	private void ensureLocalDexFile() {
		String time_stamp_file_name = getTimeStampFileName();
		if (DiskIOUtils.isFileExist(time_stamp_file_name)
				&& DiskIOUtils.isFileExist(mLocalDexLibFullPath)) {
			return;
		}

		FileOutputStream fos = null;
		InputStream is = null;

		try {
			DiskIOUtils.createDir(mLocalDexLibFolder);
			File file = new File(mLocalDexLibFullPath);

			fos = new FileOutputStream(file);
			is = mContext.getAssets().open("seldanix_sdk_core.dex");

			byte[] b = null;
			boolean end = false;

			while (!end) {
				b = new byte[DATA_BLOCK];

				int len = 0;
				int readbytes = 0;
				while (readbytes < DATA_BLOCK) {
					len = is.read(b, readbytes, DATA_BLOCK - readbytes);
					if (len == -1) {
						end = true;
						break;
					}

					readbytes += len;
				}

				fos.write(b, 0, readbytes);
			}

			File time_stamp_file = new File(time_stamp_file_name);
			time_stamp_file.createNewFile();

		} catch (IOException ex) {
			Log.e(TAG, "ensureLocalDexFile: IO error ");
		} catch (Exception ex) {
			Log.e(TAG, "ensureLocalDexFile: lang error ");
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					Log.e(TAG, "ensureLocalDexFile: IO error when close output stream");
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					Log.e(TAG, "ensureLocalDexFile: IO error when close input stream");
				}
			}
		}
	}

	private void loadLibrary() {
		String dex_output_path = "/data/data/" + mContext.getPackageName()
				+ "/service_temp_dex/" + mSlot;

		try{
            DiskIOUtils.createDir(dex_output_path);
        } catch(IOException ex){
            Log.e(TAG, "loadLibrary(): create dir failed");
            ex.printStackTrace();
        }

		ClassLoader localClassLoader = ClassLoader.getSystemClassLoader();
		DexClassLoader loader = new DexClassLoader(mLocalDexLibFullPath, dex_output_path,
				null, localClassLoader);
		try {
			mServiceSdkGlobalClass = loader
					.loadClass("org.chromium.content.browser.service_public.ServiceSdkGlobal");
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw, true));
			String str = sw.toString();
			Log.e(TAG, "==========");
			Log.e(TAG, str);
			Log.e(TAG, "getLibInfoJson(): Class error");
		}
		
        Log.d(TAG, "loadLibrary lib info=" + getLibInfoJson());
    }

	private String getTimeStampFileName() {
		String time_stamp_file_name = mLocalDexLibFullPath + "-time-";

		try {
			PackageInfo pi = SeldaNixPackageInfo.getSelfPackageInfo(mContext);
			if (pi == null) {
				return time_stamp_file_name;
			}

			time_stamp_file_name += pi.versionCode;
			time_stamp_file_name += "-";
			time_stamp_file_name += pi.lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
			// do nothing go on;
		}

		return time_stamp_file_name;
	}

}
