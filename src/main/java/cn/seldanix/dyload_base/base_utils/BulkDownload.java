/*
 * Downloads a batch of files in parallel and blocks the caller until every one has finished.
 * syncDownload turns each JSON file entry into an HttpDownloadEx, which starts its own thread as
 * soon as it is built. The completion and error callbacks write download_result into that same
 * entry and count down a shared AtomicInteger, whose monitor also wakes the waiting caller when
 * the count reaches zero. When the four-argument overload has set a Listener, the callbacks also
 * pass on progress, partial counts and a combined final result, all on the download threads.
 */
package cn.seldanix.dyload_base.base_utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulkDownload {
	/**
	 * onPortionDone receives the number of finished files and the total number of files, while
	 * onProgressChanged receives the byte counts of whichever single file just advanced.
	 */
	public interface Listener {
		public void onProgressChanged(long count,long size);
		public void onPortionDone(long count,long size);
		public void onDone(boolean download_result);
	};
	private static final String TAG = "BulkDownload";
	//成员
	private AtomicInteger mDownloadWaitCount = null;
	private ArrayList<HttpDownloadEx> mHttpDownloadArray = null;
	/**
	 * Set only by the Listener overload; the callbacks skip all listener work while this field or
	 * mDownloadListener is null.
	 */
	private JSONArray mDownloadInfoList = null;
	private Listener mDownloadListener = null;

	/**
	 * 创建实例
	 */
	public BulkDownload() {
		// Counts downloads not yet reported as done or failed; its monitor also guards the JSON
		// result entries and is what syncDownload waits on.
		mDownloadWaitCount = new AtomicInteger(0);
		mHttpDownloadArray = new ArrayList<HttpDownloadEx>();
	}

	/**
	 * 下载一组文件
	 * 
	 * @param base_url 基准url，文件下载地址=base_url+/+fileinfos中的元素url
	 * @param cache_path 输出缓存目录
	 * @param fileinfos 文件信息
	 * @return 操作是否成功
	 * @throws JSONException 
	 */
	public int syncDownload(String base_url,final String cache_path,JSONArray fileinfos) throws JSONException, InterruptedException
	{
		Log.d(TAG, "start buld download.");
		// The whole count is added before any download is created, because each HttpDownloadEx
		// starts at once and a fast one could otherwise drive the count to zero early.
		mDownloadWaitCount.addAndGet(fileinfos.length());
		for (int idx=0;idx<fileinfos.length();idx++)
		{
			JSONObject file_info = fileinfos.getJSONObject(idx);
			if(file_info.getString("url").isEmpty())
			{
				Log.e(TAG, "fileinfos is not contains name or url in index "+idx);
			}
			// The local name flattens the relative url, e.g. cache_path "/c" and url "lib/a.zip"
			// give "/c/lib-a.zip", and the entry keeps that value as local_path.
			file_info.put("local_path", cache_path+"/"+convertPathToLocalName(file_info.getString("url")));
			String url = file_info.getString("url");
			if (base_url!=null) url=base_url+"/"+url;
			// Construction starts the download thread; the entry itself is passed as the
			// callback's priv, so results land back in fileinfos.
			HttpDownloadEx httpdownload = new HttpDownloadEx(url,
					file_info.getString("local_path"),
					mDownloadStatusCallback,
					file_info);
			mHttpDownloadArray.add(idx, httpdownload);
			Log.d(TAG, "start download  count "+idx);
		}
		
		//等待下载所有补丁包结束
		Log.d(TAG, "waiting download buld files finished.");
		synchronized (mDownloadWaitCount)
		{
			// With an empty fileinfos the count is already zero and no wait happens.
			while (mDownloadWaitCount.get()!=0)
			{
				Log.w(TAG, "mDownloadWaitCount.wait()");
				mDownloadWaitCount.wait();
			} 	
		}
		Log.d(TAG, "download buld files finished.");

		int ret = 0;
		for (int idx=0;idx<fileinfos.length();idx++)
		{
			JSONObject file_info = fileinfos.getJSONObject(idx);
			// optBoolean yields false for a missing flag, so the return is 0 only when every entry
			// reported true, otherwise -1.
			boolean download_result = file_info.optBoolean("download_result");
			if(download_result  == false) ret = -1;
		}
		return ret;
	}
	
	public int syncDownload(String base_url,final String cache_path,JSONArray fileinfos,Listener listener) throws JSONException, InterruptedException
	{
		// These fields are never reset, so a later call through the three-argument overload on the
		// same instance still reports to this listener.
		mDownloadInfoList = fileinfos;
		mDownloadListener = listener;
		return syncDownload(base_url, cache_path, fileinfos);
	}
	
	/**
	 * 下载一组文件
	 * @param base_url 基准url，文件下载地址=base_url+/+fileinfos中的元素url
	 * @param cache_path 输出缓存目录
	 * @param filepaths 文件路径(或完整url)数组
	 * @param retvals 传出参数，他是一个JSONObjec数组，JSONObject对象包括：url（文件路径）、local_path（本地完整路径）、download_result（下载结果，是否成功）、download_response（下载返回的信息）
	 * @return 操作是否成功
	 * @throws JSONException 
	 */
	public int syncDownload(String base_url,final String cache_path,String[] filepaths,JSONArray retvals) throws JSONException, InterruptedException
	{
		Log.d(TAG, "start buld download.");
		
		// A null retvals still gets a fresh array so the batch runs, but the per-file results are
		// then not visible to the caller.
		if (retvals==null)
			retvals= new JSONArray();
		for (int idx=0;idx<filepaths.length;idx++)
		{
			JSONObject file_info = new JSONObject();
			retvals.put(file_info);
			file_info.put("url",filepaths[idx]);
		}
		
		return syncDownload(base_url,cache_path,retvals);
	}

	public void stopDownload()
	{
		//管理下载操作
		for (int idx=0;idx<mHttpDownloadArray.size();idx++)
		{
			// A download that is still running leaves its read loop at the next check and reports
			// through onError, which still counts down, so a blocked syncDownload can return.
			mHttpDownloadArray.get(idx).stopDownload();
		}
	}
	
	
//  下载回调函数
	private HttpDownloadEx.StatusCallback mDownloadStatusCallback = new HttpDownloadEx.StatusCallback()
	{	
		public void onDone(Object priv)
		{
			Log.d(TAG, "Bulk Download done.");
			JSONObject patch_obj = (JSONObject)priv;
			notifyComplete(patch_obj, true);
		}	

		public void onError(Object priv, int error_code, String response)
		{
			Log.d(TAG, "Bulk Download error exist, errcode: " + error_code + " response: " + response);
			JSONObject patch_obj = (JSONObject)priv;
			try
			{
				// The error text is the JSON built by HttpDownloadEx; if it is absent or can't be
				// parsed, the exception is swallowed and no download_response is stored.
				JSONObject res_json = new JSONObject(response);
				patch_obj.put("download_response", res_json);
			}
			catch(Exception e)
			{
			}
			
			notifyComplete(patch_obj, false);
		}
		
		private void notifyComplete(JSONObject patch_obj, boolean result)
		{
			synchronized (mDownloadWaitCount) {
				try{ patch_obj.put("download_result", result); }catch(Exception e){}
				int count = mDownloadWaitCount.decrementAndGet();
				if (mDownloadInfoList!=null && mDownloadListener!=null)
				{
					if (count == 0)
					{
						boolean sumret = true;
						// Any entry whose flag is false or not yet set makes the combined result
						// false.
						for (int idx=0;idx<mDownloadInfoList.length();idx++)
						{
							boolean download_result=false;
							try {
								download_result = mDownloadInfoList.getJSONObject(idx).getBoolean("download_result");
							} catch (JSONException e) {
							}
							if (download_result==false)
							{
								sumret=false;
								break;
							}
						}
						mDownloadListener.onDone(sumret);
					}
					else 
					{
						int size = mDownloadInfoList.length();
						// With five files, the second completion leaves count at 3 and reports
						// onPortionDone(2, 5).
						mDownloadListener.onPortionDone(size-count, size);
					}	
				}
				
				Log.d(TAG, "complete download count "+count);
				if (count==0)
				{
					Log.w(TAG, "mDownloadWaitCount.notify()");
					// This wakes the thread blocked in syncDownload, which resumes only after this
					// synchronized block exits.
					mDownloadWaitCount.notify();
					Log.d(TAG, "notify download completed.");
				}
			}
		}
		
		@Override
		public void onProgress(Object priv, long count, long size) {
			if (mDownloadInfoList==null || mDownloadListener==null) return;
			// Progress is stored per entry under download_info, and the listener is then called
			// outside the lock with this file's own counts, not a batch total.
			synchronized (mDownloadWaitCount) {
				JSONObject patch_obj = (JSONObject)priv;
				JSONObject download_info = patch_obj.optJSONObject("download_info");
				try
				{
					if (download_info==null)
						patch_obj.put("download_info", download_info=new JSONObject());
					download_info.put("count", count);
					download_info.put("size", size);
				}
				catch (Exception e) {
					Log.e(TAG, "save download info failed.");
				}
			}
			
			mDownloadListener.onProgressChanged(count, size);
		}

	};
	
	
//工具	
	    public static String convertPathToLocalName(String path)
	    {
	    	return path.replace('/', '-');
	    }



}
