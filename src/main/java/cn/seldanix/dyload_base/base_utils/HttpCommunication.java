/*
 * Static helpers that fetch a URL's text body over HTTP with Apache HttpClient, either by GET or
 * by form-encoded POST, and record the latest failure in a shared JSON object. Each fetch reads
 * the entity line by line as UTF-8 and closes the reader on a separate thread. A bad status gives
 * null, while an empty body gives an empty string plus a recorded error. makeLastError and
 * getLastError share sLastError under the class lock, so it reflects whichever call on any thread
 * failed most recently.
 */
package cn.seldanix.dyload_base.base_utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpCommunication {

	private static String TAG = "HttpCommunication";
	/**
	 * Replaced as a whole by each makeLastError call, and null until the first failure.
	 */
	private static JSONObject sLastError = null;

	public static String getFileStringFromServer(String serverPath) throws Exception
	{
		// Runs of slashes in the path are collapsed before the request is built.
		serverPath = stripUrl(serverPath);
		Log.i(TAG, "getFileStringFromServer(): serverPath=" + serverPath);
		
		HttpResponse response;
		StringBuilder response_string = new StringBuilder();
		HttpClient client = new DefaultHttpClient();

		HttpParams httpParams = client.getParams();
		// Connecting times out after 3 seconds and a stalled read after 5; timeouts and network
		// failures reach the caller as exceptions, since only status failures are turned into
		// null.
		HttpConnectionParams.setConnectionTimeout(httpParams, 3 * 1000);	//设置连接超时
		HttpConnectionParams.setSoTimeout(httpParams, 5 * 1000);			//设置请求超时
		HttpGet request = new HttpGet(serverPath);
		
		response = client.execute(request);
		int status_code = response.getStatusLine().getStatusCode();
		Log.i(TAG, "getFileStringFromServer(): statuscode=" + status_code);
		// 304 is accepted as success, but such a reply carries no body, so it ends as an empty
		// string with a recorded error.
		if(status_code != HttpStatus.SC_OK && status_code != HttpStatus.SC_NOT_MODIFIED)	// 连接失败
		{
			makeLastError(serverPath, response);
			return null;
		}
		else
		{
			HttpEntity entity = response.getEntity(); 
			if (entity != null) {  
				final BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
				String line = null;
				// readLine drops the line terminators and each line gets "\n" back, so "a\r\nb"
				// becomes "a\nb\n" and a non-empty body always ends in a newline.
				while ((line = reader.readLine()) != null) {  
					response_string.append(line + "\n");  
				}
				// The close runs on its own thread, so the caller returns without waiting for it.
				new Thread(new Runnable(){
                    @Override
                    public void run() {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e(TAG, "getFileStringFromServer(): close reader failed");
                        }
                    }                    
                }).start();
			}

			// An empty body is recorded as an error but still returned as "", which lets callers
			// tell it apart from a failed status, which returns null.
			if (response_string.length() <= 0)
			{
				makeLastError(serverPath, response);
			}
			return response_string.toString();
		}
	}

	public static String getFileStringFromServerNoCache(String serverPath) throws Exception
	{
		serverPath = stripUrl(serverPath);
		Log.i(TAG, "getFileStringFromServerNoCache(): serverPath=" + serverPath);
		
		HttpResponse response;
		StringBuilder response_string = new StringBuilder();
		HttpClient client = new DefaultHttpClient();

		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 3 * 1000);	//设置连接超时
		HttpConnectionParams.setSoTimeout(httpParams, 5 * 1000);			//设置请求超时
		HttpGet request = new HttpGet(serverPath);
		
		// This header, with value "0", is the only difference from getFileStringFromServer.
		request.setHeader("If-Modified-Since", "0");
		
		response = client.execute(request);
		int status_code = response.getStatusLine().getStatusCode();
		Log.i(TAG, "getFileStringFromServerNoCache(): statuscode=" + status_code);
		if(status_code != HttpStatus.SC_OK && status_code != HttpStatus.SC_NOT_MODIFIED)	// 连接失败
		{
			makeLastError(serverPath, response);
			return null;
		}
		else
		{
			HttpEntity entity = response.getEntity(); 
			if (entity != null) {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
				String line = null;
				while ((line = reader.readLine()) != null) {  
					response_string.append(line + "\n");  
				}
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e(TAG, "getFileStringFromServerNoCache(): close reader failed");
                        }
                    }                    
                }).start();
			}

			if (response_string.length() <= 0)
			{
				makeLastError(serverPath, response);
			}
			return response_string.toString();
		}
	}

	/**
	 * Unlike the GET helpers, the URL is not passed through stripUrl, no timeouts are set, and
	 * network errors are caught and turned into a null return instead of being thrown.
	 */
	public static String getStringFromPost(String url, List<NameValuePair> param_list) {
		HttpPost http_request = new HttpPost(url);
		try {
			http_request.setEntity(new UrlEncodedFormEntity(param_list, HTTP.UTF_8));
		}
		catch (UnsupportedEncodingException e1) {
			Log.e(TAG, "getStringFromPost(): UnsupportedEncodingException");
			return null;
		}
		
		HttpResponse http_response = null;
		StringBuilder response_string = new StringBuilder();
		try{
			http_response = new DefaultHttpClient().execute(http_request);          
		}
		catch(ClientProtocolException e) {
			Log.e(TAG, "getStringFromPost(): ClientProtocolException");
			// http_response is still null here, so the recorded error is an empty JSON object and
			// getLastError returns "{}".
			makeLastError(url, http_response);
			return null;
		}
		catch(IOException e)  {
			Log.e(TAG, "getStringFromPost(): IOException");
			makeLastError(url, http_response);
			return null;
		}
		
		HttpEntity entity = http_response.getEntity();
		if (entity!=null){
			try {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
				
				String line = null;
				while (null != (line = reader.readLine())) {  
					response_string.append(line+"\n");  
				}
	            new Thread(new Runnable(){
	                    @Override
	                    public void run() {
	                        try {
	                            reader.close();
	                        } catch (IOException e) {
	                            Log.e(TAG, "getFileStringFromServer(): close reader failed");
	                        }
	                    }                    
	                }).start();
				}
			catch (UnsupportedEncodingException e) {
				// Encoding and state errors while reading are only printed, and whatever text was
				// read before them is still returned.
				e.printStackTrace();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
				// An I/O failure partway through the body discards the partial text and returns
				// null.
				makeLastError(url, http_response);
				return null;
			}
		}

		if (response_string.length() <= 0)
		{
			makeLastError(url, http_response);
		}
		return response_string.toString();
	}
	
	public static String getLastError()
	{
		synchronized(HttpCommunication.class)
		{
			String last_err = null;
			if(sLastError != null)
			{
				last_err = sLastError.toString();
			}
			return last_err;
		}
	}

	/**************** internal function ***********************/
	private static void makeLastError(String url, HttpResponse response)
	{
		synchronized(HttpCommunication.class)
		{
			sLastError = new JSONObject();

			// With no response the object stays empty rather than null, so getLastError still
			// reports that a failure happened.
			if(response != null)
			{
				try {
					sLastError.put("url", url);
					sLastError.put("status_line", response.getStatusLine());
					sLastError.put("headers", Arrays.toString(response.getAllHeaders()));	
				} catch (JSONException e) {	
					e.printStackTrace();
				}
			}
		}
	}

	
	private static String stripUrl(String origin_string)   
	{
		if (origin_string == null) return null;
		String cmd_exp = origin_string;
		String url_params = null;
		if(cmd_exp.indexOf("?") > 0)
		{
			url_params = cmd_exp.substring(cmd_exp.indexOf("?"));
			cmd_exp = cmd_exp.substring(0, cmd_exp.indexOf("?"));
		}
		// The first "://" is swapped for a marker token, all runs of slashes are reduced to one,
		// and then the separator is restored, so the scheme keeps its double slash.
		cmd_exp = cmd_exp.replaceFirst("://", "@56#").replaceAll("//+", "/").replaceFirst("@56#", "://");
		if(url_params != null)
			cmd_exp += url_params;
		return cmd_exp;
	}
}
