/*
 * Downloads, or reuses a cached copy of, an XML version-info document and extracts the update
 * package entry matching this app's market code and package type. parseVersionInfo must run first
 * and return 0. It fills the base URL and package fields, which the getters then join into package
 * and description URLs. Failures return negative codes: -2 for the download, -6 for the XML parse
 * and -7 for bad content. Each failure also records a reason through FailedReason.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.dyload_base.base_utils.DiskIOUtilsEx;
import cn.seldanix.dyload_base.base_utils.XPathUtils;
import cn.seldanix.process_utils.CurrentAppVersion;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AUVersionInfoParser {
	private Context mContext = null;

    /**
     * Absolute scheme-and-host prefix that both URL getters start from.
     */
    private String mBaseUrl = null;
	private String mPackageDir = null;
	private String mPackageName = null;
	private String mPackageMD5 = null;
	private String mPackageDesc = null;
	private String mPackageVerName = null;
	private String mPackageVerCode = null;
	
	/**
	 * Name under which the downloaded document is kept in the auto-update cache directory.
	 */
	private final String mCachedFileName = "apkupdate-versioninfo.xml";

    private static final String TAG = "AutoUpdaterProcessor";
	
	public AUVersionInfoParser(Context context) {
		mContext = context;
	}
	
	/**
	 * Returns 0 on success, including when no package matches; cached_url is the info URL used by
	 * the previous download.
	 */
	public int parseVersionInfo(String info_url, String cached_url) throws Exception {		
		Log.d(TAG, "get and parse " + info_url);
	
		int ret = 0;
		String local_dir = AutoUpdateBaseInfo.getAutoUpdateCacheDir(mContext);

        // Downloads again when there is no previous URL, the URL changed, or the cached file is
        // unreadable; otherwise the cached file is parsed.
        if (cached_url == null || !cached_url.equals(info_url)|| !DiskIOUtilsEx.isFileReadable(local_dir + "/" + mCachedFileName)) {
            JSONArray ver_info_array = new JSONArray();
            JSONObject ver_info = new JSONObject();
            ver_info.put("url", info_url);
            ver_info_array.put(ver_info);

            ret = new BulkDownload().syncDownload(null, local_dir, ver_info_array);
            if (ret != 0) {

                Log.e(TAG, "failed to download version info xml file.");

                ret = -2;
                FailedReason.setApkFailedReason(ret, "get version info failed. info:" + ver_info.toString());
                return ret;
            }
            // Reads the local_path that syncDownload put into ver_info; a missing key throws
            // JSONException out of this method.
            DiskIOUtilsEx.renameFile(ver_info.getString("local_path"), local_dir + "/" + mCachedFileName);
        }
		Document verinfo_doc = XPathUtils.parseXml("file://" + local_dir + "/" + mCachedFileName);
		
		if (verinfo_doc == null) {
			Log.e(TAG, "parse " + info_url + " failed.");

            ret = -6;
            FailedReason.setApkFailedReason(ret, "parse xml failed. url:" + info_url);
			return ret;
		}
		
		String expression = "/root/basepath";
		String basepath = XPathUtils.getNodeTextContent(verinfo_doc, expression);
		// The document must have /root/basepath; without it the code is -7.
		if (basepath == null) {
			ret = -7;

            FailedReason.setApkFailedReason(ret, "get xml basepath failed. url:" + info_url + " content:" + XPathUtils.convXmlToStringCut512Byte(verinfo_doc));

			return ret;
		}
		
		if (basepath.startsWith("http://") || basepath.startsWith("https://")) {
			mBaseUrl = basepath;
		}
		else {
			// relative basepath: prefix it with the scheme and host of info_url
			int index = info_url.indexOf("/", info_url.indexOf("://") + 3);
			if (index < 0) {
				ret = -7;

                FailedReason.setApkFailedReason(ret, "basepath format failed. url:" + info_url + " basepath:" + basepath);

				return ret;
			}
			
			mBaseUrl = info_url.substring(0, index) + basepath;
		}

		int marketcode = CurrentAppVersion.getMarketCode(mContext);
		String pkgtype = AutoUpdateBaseInfo.getPackageType(mContext);
		// For market code 3 and type "full" this gives /root/packages/package[@marketcode='3' and
		// @type='full'].
		expression = "/root/packages/package[@marketcode='" + marketcode + "' and @type='" + pkgtype + "']";
		Node pkg_node = XPathUtils.getNode(verinfo_doc, expression);
		// No matching package counts as success with version code "0"; the other package fields
		// are not set.
		if (pkg_node == null) {
			ret = 0;
			mPackageVerCode = "0";
			return ret;
		}
		
		NodeList childlist = pkg_node.getChildNodes();		
		for(int idx = 0; idx < childlist.getLength(); idx++) {
			Node nodeinfo = childlist.item(idx);			
			// Only element children are read. An element name without a branch here aborts with
			// -7, so new XML child elements need a branch added.
			if (nodeinfo.getNodeType() == Node.ELEMENT_NODE) {
				String nodename = nodeinfo.getNodeName();
				String nodecontent = nodeinfo.getTextContent().trim();
				
				if (nodename.equals("dir")) {
					mPackageDir = nodecontent;
				}
				else if (nodename.equals("name")) {
					mPackageName = nodecontent;
				}
				else if (nodename.equals("md5")) {
					mPackageMD5 = nodecontent;
				}
				else if (nodename.equals("desc")) {
					mPackageDesc = nodecontent;
				}
				else if (nodename.equals("vername")) {
					mPackageVerName = nodecontent;
				}
				else if (nodename.equals("vercode")) {
					mPackageVerCode = nodecontent;
				}
				else {
					Log.e(TAG, "unknown details info node name:" + nodename);

                    ret = -7;
                    FailedReason.setApkFailedReason(ret, "get version info failed. url:" + info_url + " unknown:" + nodename);

					return ret;
				}
			}
		}
		
		// All six fields are required; any missing one gives -7 with the XPath expression in the
		// reason.
		if (mPackageDir == null || mPackageName == null || mPackageMD5 == null ||
				mPackageDesc == null || mPackageVerName == null || mPackageVerCode == null) {
			ret = -7;

            FailedReason.setApkFailedReason(ret, "get version info failed. url:" + info_url + " expression:" + expression);

			return ret;
		}

		return 0;
	}
	
	public String getPackageUrl() {
		return mBaseUrl + "/" + mPackageDir + "/" + mPackageName;
	}
	
	public String getPackageVerCode() {
		return mPackageVerCode;
	}
	
	public String getPackageMD5() {
		return mPackageMD5;
	}
	
	/**
	 * Built like the package URL, but with the desc file name in place of the package name.
	 */
	public String getPackageDescUrl() {
		return mBaseUrl + "/" + mPackageDir + "/" + mPackageDesc;
	}
}
