/*
 * Asks a discovery endpoint for a URL by sending a GET query and reading a JSON reply. The "url"
 * field is returned only when "ajaxResult" equals "success". A request failure or any other result
 * records reason -17 under "AutoUpdater" and returns null.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.util.Log;

import cn.seldanix.dyload_base.base_utils.HttpCommunication;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdateDiscoveryUtils {

	private static final String TAG = "DiscoveryUtils";
	public static final String DISCOVERY_BASEURL = "https://updates.example/entrance_v1.php";
	
	/**
	 * key is sent as the timestamp parameter; parameters go out in the order category, subtype,
	 * timestamp, token.
	 */
	public static String getUrlFromDiscovery(String key, String token, String category, String subtype) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("category", category));
		params.add(new BasicNameValuePair("subtype", subtype));
		params.add(new BasicNameValuePair("timestamp", key));
		params.add(new BasicNameValuePair("token", token));
		
		return getUrlFromDiscovery(DISCOVERY_BASEURL, params);
	}
	
	/**
	 * Values are appended without URL encoding; [category=a, subtype=b] gives
	 * discover_url?category=a&subtype=b, and an empty list leaves the URL unchanged.
	 */
	public static String getUrlFromDiscovery(String discover_url, ArrayList<NameValuePair>params) {		
		String discovery_str = null;
		try {
			StringBuilder url_builder = new StringBuilder();
			url_builder.append(discover_url);
			for (int i=0; i<params.size(); i++) {
				if ( 0 == i ) {
					url_builder.append("?");
				} else {
					url_builder.append("&");
				}
				url_builder.append(params.get(i).getName() + "=" + params.get(i).getValue());
			}
			Log.d(TAG, "getUrlFromDiscovery(): url=" + url_builder.toString());
			discovery_str = HttpCommunication.getFileStringFromServer(url_builder.toString());
		} catch (Exception e) {
			Log.e(TAG, "getUrlFromDiscovery(): get error");
		}

		Log.i(TAG, "getUrlFromDiscovery(): response=" + discovery_str);
		String jsondetail = null;

		if (discovery_str == null) {
			int failed_reason = -17;
			String last_err = HttpCommunication.getLastError();
			String logstr = "Discovery get url:" + discover_url + " throw exception. last error: " + last_err;

            FailedReason.setFailedReason("AutoUpdater", failed_reason, logstr);
		}
		else {
			// Starts as "failed", so unparsable JSON or a missing ajaxResult counts as failure.
			String ret = "failed";

			try {
				JSONObject discovery_json = new JSONObject(discovery_str);
				ret = discovery_json.getString("ajaxResult");
				// If ajaxResult is "success" but "url" is missing, this throws after ret is set,
				// so null is returned without a failure reason.
				jsondetail = discovery_json.getString("url");
			} catch (JSONException e) {
				Log.e(TAG, "getUrlFromDiscovery(): JSON error");
			}

			if (!ret.equals("success")) {
				int failed_reason = -17;
				String logstr = "Discovery get url:" + discover_url + " not successed. return value: " + discovery_str;

                FailedReason.setFailedReason("AutoUpdater", failed_reason, logstr);

				// Discards any url from an unsuccessful reply so that only a successful reply
				// yields a URL.
				jsondetail = null;
			}
		}

		return jsondetail;
	}
}
