/*
 * Downloads one URL to a local file on a background thread that starts as soon as the object is
 * constructed. The thread removes any existing target and requires status 200 and a positive
 * content length. It then streams the body in 8 KB reads and reports progress, completion or a
 * REASON_ code through StatusCallback, passing back the caller's priv object each time.
 * stopDownload sets a flag that the read loop checks between reads. waitForDone blocks on mLock
 * until the thread's finally block marks the run as executed, then returns the stored reason,
 * which is 0 on success.
 */
package cn.seldanix.dyload_base.base_utils;

import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报告一次http操作状态
 */
public class HttpDownloadEx {
	/**
	 * Every callback runs on the download thread.
	 */
	public interface StatusCallback
	{
		public void onDone(Object priv);
		public void onProgress(Object priv, long count, long size);
		public void onError(Object priv, int error_code, String response);
	}
	
	private static String TAG = "HttpDownloadEx";
	
	//数据
	public static final int REASON_no_error = 0;
	public static final int REASON_user_cancel = 10;
	public static final int REASON_unknown = 11;
	public static final int REASON_net_issue = 12;
	public static final int REASON_response_status_error = 13;
	public static final int REASON_file_length_zero = 14;
	public static final int REASON_io_failed = 16;
	
	/**
	 * Holds the last reason passed to reportFatalError; it stays REASON_no_error after a
	 * successful run and is what waitForDone returns.
	 */
	private int mErrorStatus = 0;
	
	
	//构造函数参数
	private StatusCallback mStatusCallback = null;
	private Object mStatusCallbackPriv = null;
	private String mDownloadFullpath = null;
	/**
	 * Volatile because stopDownload writes it from another thread while the download loop reads
	 * it.
	 */
	private volatile boolean mStopDownloading = false;
	/**
	 * Guarded by mLock; it lets waitForDone skip waiting when the run finished before the call.
	 */
	private boolean mDownloadExecuted = false;
	private Object mLock = null;
		
	public HttpDownloadEx(String url,String save_full_path,StatusCallback callback,Object priv) {
		mLock = new Object();
		init(url,save_full_path,callback,priv);
	}


	private void init(final String url,final String file_name,StatusCallback callback,Object priv)
	{
		mDownloadFullpath = file_name;
		mStatusCallback = callback;
		mStatusCallbackPriv = priv;
		Log.i(TAG, "HttpDownload(): url=" + url + " save_full_path=" + file_name);
		
		new Thread(new Runnable() {
            public void run() {
    			HttpClient client =new DefaultHttpClient();    // HttpClient
    			HttpGet get =new HttpGet(url);
    			HttpResponse response=null;
    			int failed_reason = REASON_unknown;
    			Log.i(TAG, "HttpDownload(): downloading url=" + url + " save_full_path=" + file_name);
    			try 
    			{
    				long count = 0;
    				// Any existing file or directory at the target is removed before the request
    				// is made.
    				DiskIOUtils.deleteFileOrDir(mDownloadFullpath);
    				response = client.execute(get);    					    					
    				HttpEntity entity = response.getEntity();
    				// HttpEntity reports a negative length when it is unknown, so such replies are
    				// rejected below as REASON_file_length_zero.
    				long length=entity.getContentLength();
    				Log.i(TAG, "downloadThread: download length="+length);
    				if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK){  //服务器无响应报错 
						Log.e(TAG, "downloadThread: response failed ResponseCode=" + response.getStatusLine().getStatusCode());
						failed_reason = REASON_response_status_error;
						// Each internal failure sets failed_reason and then throws a
						// RuntimeException, so the RuntimeException catch reports that reason.
						throw new RuntimeException("server no response!");  
    				}  
    				else if(length<=0){  //文件长度错误
    					failed_reason = REASON_file_length_zero;
    					throw new RuntimeException("file is incorrect!");  
    				} 
    				else {  
    					InputStream is = entity.getContent();
    					if(is==null){   //流为空错误
    						failed_reason = REASON_io_failed;
    						throw new RuntimeException("isStream is null");  
    					}
    					File file=new File(mDownloadFullpath);
    					FileOutputStream fileOutputStream = new FileOutputStream(file);
    					byte[] buf = new byte[8192];   
    					double last_level = 0;
						reportDownloadProgress(count, length);
    					while(mStopDownloading == false)
    					{
    						int ch=is.read(buf);
							if (ch<=0) break;
    						 //已经读取的长度
    						count+=ch;
    						fileOutputStream.write(buf,0,ch);
   							double current_level = ((double)(count))/length;
   							// For 10,000,000 bytes, a report follows once count has grown by
   							// 20,000 bytes since the last one, which is about every third full 8
   							// KB read.
   							if(current_level - last_level >= 0.002) {
   								//每读取总长度的0.2%就上报下载进度
   								reportDownloadProgress(count, length);
   								last_level = current_level;
   							}
							else {
								// The last read can add less than 0.2%, so reaching the full
								// length forces a final report.
								if(count == length)
								{
									// 确保100%的情况也会报告
									reportDownloadProgress(count, length);
								}
							}
    					}
    					Log.i(TAG, "out of loop");
						client.getConnectionManager().closeExpiredConnections();
						client.getConnectionManager().shutdown();
						is.close();
						Log.i(TAG, " input stream closed");
						fileOutputStream.close();
						Log.i(TAG, " fileOutputStream closed");
    					// Whenever the flag is set at this point, the run ends as
    					// REASON_user_cancel through onError, even if every byte was already
    					// written.
    					if(mStopDownloading == true)
    					{
    						String errstr = makeErrorString(url, response);
    						reportFatalError(REASON_user_cancel, errstr);
    					}
    					else
    					{
    						reportFinished();
    					}
    				}

    			} catch (ClientProtocolException e) {
    				Log.e(TAG, "downloadThread: ClientProtocolException");
					String errstr = makeErrorString(url, response);
					reportFatalError(REASON_net_issue, errstr);
				} catch (IOException e) {
    				Log.e(TAG, "downloadThread: IOException");
					String errstr = makeErrorString(url, response);
					reportFatalError(REASON_io_failed, errstr);
				}
    			catch(RuntimeException e){
    				 Log.e(TAG, "downloadThread: RuntimeException");
					String errstr = makeErrorString(url, response);
					reportFatalError(failed_reason, errstr);
    			}
    			catch (Exception e) {
        			Log.e(TAG, "downloadThread: common Exception");
					String errstr = makeErrorString(url, response);
					reportFatalError(REASON_unknown, errstr);
				} finally {
					Log.i(TAG, "downloadThread: close connection");
					// Reached on success and on each caught failure; setting mDownloadExecuted
					// under the same lock covers a waitForDone call that comes later.
					client.getConnectionManager().shutdown();
					// 无论成功或失败都唤醒waitForDone
					try{
					   synchronized(mLock){
					   mLock.notify();
					   mDownloadExecuted=true;
					   }
					}catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "mLock.notify Exception");
					}
				}
            }          
        }).start();
	}
	
	public int waitForDone() {
		try{
		   synchronized(mLock){
			   if (mDownloadExecuted==false)
			   {
				   // An interrupt while waiting is caught below and returns REASON_unknown.
				   mLock.wait();
			   }
		   }
		}catch (Exception e) {
			Log.e(TAG, "waitForDone: common Exception");
			return REASON_unknown;
		}
		return mErrorStatus;
	}

	public void stopDownload() 
	{
		mStopDownloading = true;
	}
	
	// 进度报告
	private void reportDownloadProgress(long count, long size) {
		if (mStatusCallback!=null) mStatusCallback.onProgress(mStatusCallbackPriv, count, size);
	}

	private void reportFinished() {
		if (mStatusCallback!=null) mStatusCallback.onDone(mStatusCallbackPriv);
	}

	private void reportFatalError(int reason, String response) {
		mErrorStatus = reason;
		if (mStatusCallback!=null) mStatusCallback.onError(mStatusCallbackPriv, reason, response);
	}

	private String makeErrorString(String url, HttpResponse response) 
	{
		JSONObject error = new JSONObject();
		// Without a response, as when execute itself failed, the error text passed to onError is
		// null.
		if(response == null)
			return null;
		
		try {
			error.put("url", url);
			error.put("status_line", response.getStatusLine());
			error.put("headers", Arrays.toString(response.getAllHeaders()));	
		} catch (JSONException e) {	
			e.printStackTrace();
		}
		return error.toString();
	}

}
