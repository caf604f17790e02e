/*
 * Loads a differential-update XML (the related info file), caching it under a fixed name, and
 * works out where to go next. From it, it resolves the download base URL, the chain of branches,
 * the release that matches the installed version, the patch application for this CPU and SDK, and
 * the chain of later releases. It then downloads each release's detail XML and merges its library
 * entries into one patch map per library. parseRelatedInfo fills the fields that
 * parseCurrDetailInfo, parsePatchDetailInfos and the getters read, so it must succeed first. Each
 * failure returns a negative code and records a reason through FailedReason.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.dyload_base.base_utils.DiskIOUtilsEx;
import cn.seldanix.dyload_base.base_utils.XPathUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DUReleaseInfoParser {

    /**
     * The related info XML is always renamed to this name inside the auto-update cache dir, so a
     * later call with the same URL can parse it without downloading again.
     */
    private final String mCachedFileName = "diffupdate-relatedinfo.xml";
    private static final String TAG = "AutoUpdaterProcessor";

    private Context mContext = null;
    /**
     * Destination for the per-release detail XML files, kept apart from the directory used for the
     * related info file.
     */
    private String mCacheDir = null;
    /**
     * Absolute base URL built from the basepath element; the detail downloads resolve against it.
     */
    private String mBaseUrl = null;
    /**
     * Set true by parseRelatedInfo only when a patch list exists and none of its entries carries
     * enforcement.
     */
    private boolean mSilentUpdate = false;
    /**
     * Once set true it is not reset by parseRelatedInfo; only setStraightUpdate can clear it.
     */
    private boolean mStraightUpdate = false;

    private String mCurrReleaseId = null;
    /**
     * Release entry, converted to JSON, whose version equals the installed core version on the
     * nearest matching branch.
     */
    private JSONObject mCurrReleaseInfo = null;
    /**
     * Releases that follow the current one, in chain order; null means no newer release was found.
     */
    private JSONArray mPatchInfoList = null;
    /**
     * One JSON object per library name, merged across every release in the list that was parsed.
     */
    private JSONArray mPatchDetailsMap = null;
    private String mPatchAppName = null;

    public DUReleaseInfoParser(Context ctx, String cache_dir)
    {
        mContext = ctx;
        mCacheDir = cache_dir;
    }

    //返回0表示获得更新信息成功。 <0 表示失败
    public int parseRelatedInfo(String relatedinfo_url, String cached_url) throws Exception
    {
        String version_no = AutoUpdateBaseInfo.getSeldaNixCoreVersion(mContext);

        Log.d(TAG, "get and parse " + relatedinfo_url);
        String local_dir = AutoUpdateBaseInfo.getAutoUpdateCacheDir(mContext);
        // Download again when there is no cached URL, when the URL changed, or when the cached
        // file cannot be read; otherwise reuse the file on disk.
        if(cached_url == null || !cached_url.equals(relatedinfo_url)
                || !DiskIOUtilsEx.isFileReadable(local_dir + "/" + mCachedFileName)) {
            JSONArray rel_info_array = new JSONArray();
            JSONObject rel_info = new JSONObject();
            rel_info.put("url", relatedinfo_url);
            rel_info_array.put(rel_info);
            int ret = (new BulkDownload()).syncDownload(null, local_dir, rel_info_array);
            if (ret != 0) {
                Log.e(TAG, "failed to download related info xml file.");
                final int ERR_CODE = -2;
                FailedReason.setDiffFailedReason(ERR_CODE, "get related info failed. info:" + rel_info.toString());
                return ERR_CODE;
            }
            // Renaming to the fixed cache name is what lets the readability check above succeed on
            // the next call.
            DiskIOUtilsEx.renameFile(rel_info.getString("local_path"), local_dir + "/" + mCachedFileName);
        }

        Document relatedinfo_doc = XPathUtils.parseXml("file://" + local_dir + "/" + mCachedFileName);
        if (relatedinfo_doc == null) {
            Log.e(TAG, "parse " + relatedinfo_url + " failed.");
            final int ERR_CODE = -6;
            FailedReason.setDiffFailedReason(ERR_CODE, "parse xml failed. url:" + relatedinfo_url);
            return ERR_CODE;
        }

        Log.d(TAG, "get and base path from " + relatedinfo_url);
        String expression;
        String basepath = XPathUtils.getNodeTextContent(relatedinfo_doc, "/root/related/basepath");
        if (basepath == null) {
            final int ERR_CODE = -7;
            FailedReason.setDiffFailedReason(ERR_CODE, "get xml basepath failed. url:" + relatedinfo_url
                    + " content:"+ XPathUtils.convXmlToStringCut512Byte(relatedinfo_doc));
            return ERR_CODE;
        }
        String subtype = AutoUpdateBaseInfo.getDiffUpdateDebugType(mContext);
        // Any debug subtype other than release replaces every occurrence of "release" in the path,
        // so "/diff/release/" with subtype beta becomes "/diff/beta/".
        if (subtype != null && !subtype.equals("release")) {
            basepath = basepath.replace("release", subtype);
        }
        // An absolute basepath is used as is; a relative one is joined to the scheme and host of
        // the related info URL.
        if (basepath.startsWith("http://") || basepath.startsWith("https://")) {
            mBaseUrl = basepath;
        } else {
            int index = relatedinfo_url.indexOf("/", relatedinfo_url.indexOf("://") + 3);
            if (index < 0) {
                final int ERR_CODE = -7;
                FailedReason.setDiffFailedReason(ERR_CODE, "basepath format failed. url:" + relatedinfo_url + " basepath:" + basepath);
                return ERR_CODE;
            }
            mBaseUrl = relatedinfo_url.substring(0, index) + basepath;
        }

        Log.d(TAG, "get and convert branch hierarchy from " + relatedinfo_url);
        // Index 0 is the matched branch and later entries are its ancestors, so every lookup below
        // prefers the nearest branch.
        JSONArray branch_hierarchy = getBranchHierarchy(relatedinfo_doc);
        if (branch_hierarchy == null) {
            Log.e(TAG, "get branch hierarchy failed.");
            final int ERR_CODE = -7;
            FailedReason.setDiffFailedReason(ERR_CODE, "getBranchHierarchy failed. url:" + relatedinfo_url + " branch_name:" + AutoUpdateBaseInfo.getSeldaNixCoreBranchName());
            return ERR_CODE;
        }
        int idx = 0;
        Log.d(TAG, "check current version and release id from " + relatedinfo_url);
        // The first branch, nearest first, that has a release for the installed version wins;
        // later branches are not checked.
        for(idx=0; idx < branch_hierarchy.length(); idx++) {
            expression = "/root/related/releases/release" +
                    "[@version='" + version_no + "' and @branch='" + branch_hierarchy.getJSONObject(idx).getString("name") + "']";
            Node branch_node = XPathUtils.getNode(relatedinfo_doc, expression);
            if (branch_node != null) {
                mCurrReleaseInfo = convertReleaseInfo(branch_node);
                mCurrReleaseId = mCurrReleaseInfo.getString("id");
                break;
            }
        }
        // The id stays null when no branch matched, because the loop above only assigns on a hit.
        if (mCurrReleaseId == null || mCurrReleaseId.isEmpty()) {
            Log.e(TAG, "can't get old version id.");
            final int ERR_CODE = -8;
            FailedReason.setDiffFailedReason(ERR_CODE, "check current version and release id failed. url:" + relatedinfo_url + " branch_name:" + AutoUpdateBaseInfo.getSeldaNixCoreBranchName() + " version:" + version_no);
            return ERR_CODE;
        }

        Log.d(TAG, "get patch application from " + relatedinfo_url);
        String cpu = android.os.Build.CPU_ABI;
        // Keeps only the part before the first dash, so "arm64-v8a" becomes "arm64" and "x86"
        // stays unchanged.
        cpu = (cpu.indexOf('-') < 0) ? cpu : cpu.substring(0, cpu.indexOf('-'));
        int sdk = android.os.Build.VERSION.SDK_INT;
        expression = "/root/related/patchapps/patchapp[@cpu='" + cpu + "' and @sdk='" + sdk + "']";
        mPatchAppName = XPathUtils.getNodeTextContent(relatedinfo_doc, expression);
        if (mPatchAppName == null) {
            expression = "/root/related/patchapps/patchapp[@cpu='" + cpu + "']";
            mPatchAppName = XPathUtils.getNodeTextContent(relatedinfo_doc, expression);
        }
        if (mPatchAppName == null || mPatchAppName.isEmpty()) {
            Log.e(TAG, "can't get patch app name.");
            final int ERR_CODE = -9;
            FailedReason.setDiffFailedReason(ERR_CODE, "get patch app name failed. url:" + relatedinfo_url + " CPU:" + cpu + " SDK:" + sdk + " branch_name:" + AutoUpdateBaseInfo.getSeldaNixCoreBranchName() + " branch_hierarchy:" + branch_hierarchy.toString());
            return ERR_CODE;
        }
        mPatchAppName = mPatchAppName.trim();

        Log.d(TAG, "get and convert patch list info from " + relatedinfo_url);
        // A null list is still success: the installed release has no successor, isLatestVersion
        // reports true, and the silent flag stays false.
        mPatchInfoList = getPatchInfoList(relatedinfo_doc, branch_hierarchy);
        if(mPatchInfoList == null) {
            return 0;
        }

        // Silent unless at least one pending release demands enforcement; a single straight
        // release makes the whole update straight.
        mSilentUpdate = true;
        for (idx = 0; idx < mPatchInfoList.length(); idx++) {
            if (mPatchInfoList.getJSONObject(idx).optBoolean("enforcement")) {
                mSilentUpdate = false;
            }
            if (mPatchInfoList.getJSONObject(idx).optBoolean("straight")) {
                mStraightUpdate = true;
            }
        }

        Log.d(TAG, "mPatchInfoList = " + mPatchInfoList.toString());
        return 0;
    }

    //返回0表示获得更新信息成功。 <0 表示失败
    public int parseCurrDetailInfo() throws Exception
    {
        Log.d(TAG, "downloading detail info xml file.");
        // Needs a prior successful parseRelatedInfo, since mCurrReleaseInfo is read without a null
        // check.
        final String name = BulkDownload.convertPathToLocalName(mCurrReleaseInfo.getString("url"));
        mCurrReleaseInfo.put("name", name);
        JSONArray curr_info_array = new JSONArray();
        curr_info_array.put(mCurrReleaseInfo);
        int ret = (new BulkDownload()).syncDownload(mBaseUrl, mCacheDir, curr_info_array);
        if(ret != 0) {
            Log.e(TAG, "failed to download detail info xml file.");
            final int ERR_CODE = -2;
            FailedReason.setDiffFailedReason(ERR_CODE, "get patch app name failed. baseurl:" + mBaseUrl + " info:" + curr_info_array.toString());
            return ERR_CODE;
        }

        String info_url = "file://" + mCurrReleaseInfo.getString("local_path");
        Document doc = XPathUtils.parseXml(info_url);
        if(doc == null) {
            Log.e(TAG, "parse " + mCurrReleaseInfo.getString("url") + " failed.");
            final int ERR_CODE = -6;
            FailedReason.setDiffFailedReason(ERR_CODE, "parse detail xml failed. url:" + info_url);
            return ERR_CODE;
        }

        // False keeps every library, including those without a patch file, because the current
        // release is fetched as a full package.
        ret = appendPatchDetails(doc, mCurrReleaseInfo, false);
        if(ret != 0) {
            Log.e(TAG, mCurrReleaseInfo.getString("url") + " format is not correct.");
            final int ERR_CODE = -7;
            FailedReason.setDiffFailedReason(ERR_CODE, "parse patch details failed. url:" + info_url + " content:" + XPathUtils.convXmlToStringCut512Byte(doc));
            return ERR_CODE;
        }

        // Installing the current release's full libraries is treated as a straight update,
        // whatever parseRelatedInfo decided.
        setStraightUpdate(true);

        Log.d(TAG, "checking download result and make patch map.");
        // The map is built from this single release only, so currmd5 and latestmd5 come from that
        // one detail file.
        mPatchDetailsMap = checkAndMakePatchMap(curr_info_array);
        if(mPatchDetailsMap == null) {
            Log.e(TAG, "failed to make patch map.");
            final int ERR_CODE = -7;
            FailedReason.setDiffFailedReason(ERR_CODE, "check patch details failed. url:" + info_url + " info:" + curr_info_array.toString());
            return ERR_CODE;
        }

        return 0;
    }

    //返回0表示获得更新信息成功。 <0 表示失败
    public int parsePatchDetailInfos(boolean silent_update_add_only) throws Exception
    {
        Log.d(TAG, "downloading all detail info xml files.");
        int ret=0;
        ret = AutoUpdateBaseInfo.bulkDownloadSync(mPatchInfoList, mBaseUrl, mCacheDir, null);
        if(ret != 0) {
            Log.e(TAG, "failed to download detail info xml files.");
            final int ERR_CODE = -2;
            FailedReason.setDiffFailedReason(ERR_CODE, "get patch app name failed. baseurl:" + mBaseUrl + " info:" + mPatchInfoList.toString());
            return ERR_CODE;
        }

        Log.d(TAG, "parse and convert patch details from detail info xml files.");
        for (int idx = 0; idx < mPatchInfoList.length(); idx++) {
            JSONObject patch_info = mPatchInfoList.getJSONObject(idx);
            String info_url = "file://" + patch_info.getString("local_path");
            Document doc = XPathUtils.parseXml(info_url);
            if(doc == null) {
                Log.e(TAG, "parse " + patch_info.getString("url") + " failed.");
                final int ERR_CODE = -6;
                FailedReason.setDiffFailedReason(ERR_CODE, "parse patch info failed. url:" + info_url);
                return ERR_CODE;
            }
            // With silent_update_add_only true, libraries lacking a patchname are dropped, so only
            // patchable libraries enter the map.
            ret = appendPatchDetails(doc, patch_info, silent_update_add_only);
            if(ret != 0) {
                Log.e(TAG, patch_info.getString("url") + " format is not correct.");
                final int ERR_CODE = -7;
                FailedReason.setDiffFailedReason(ERR_CODE, "append patch details failed. url:" + info_url + " content:"+ XPathUtils.convXmlToStringCut512Byte(doc));
                return ERR_CODE;
            }
        }

        // The straight flag is forced only when full library details were kept; the add-only pass
        // leaves it as parseRelatedInfo set it.
        if(!silent_update_add_only) {
            setStraightUpdate(true);
        }

        Log.d(TAG, "checking download result and make patch map.");
        // Releases are merged in chain order, which decides the currmd5 and latestmd5 values each
        // library ends up with.
        mPatchDetailsMap = checkAndMakePatchMap(mPatchInfoList);
        if(mPatchDetailsMap == null) {
            Log.e(TAG, "failed to make patch map.");
            final int ERR_CODE = -7;
            FailedReason.setDiffFailedReason(ERR_CODE, "check patch details failed. info:" + mPatchInfoList.toString());
            return ERR_CODE;
        }

        return 0;
    }

    public String getBaseUrl()
    {
        return mBaseUrl;
    }

    public boolean isLatestVersion()
    {
        // True until parseRelatedInfo finds at least one later release, and also before
        // parseRelatedInfo has run.
        return (mPatchInfoList == null);
    }

    public void setSilentUpdate(boolean b)
    {
        mSilentUpdate = b;
    }

    public void setStraightUpdate(boolean b)
    {
        mStraightUpdate = b;
    }

    public boolean isSilentUpdate()
    {
        return mSilentUpdate;
    }

    public boolean isStraightUpdate()
    {
        return mStraightUpdate;
    }

    public JSONArray getPatchInfoList()
    {
        return mPatchInfoList;
    }

    public JSONArray getPatchDetailsMap()
    {
        return mPatchDetailsMap;
    }

    /**
     * The patch list is in chain order, so its last entry is the newest reachable release; with no
     * list, the current release is the latest.
     */
    public String getLatestVersion() throws JSONException
    {
        String latest_ver;
        if (mPatchInfoList != null) {
            latest_ver = mPatchInfoList.getJSONObject(mPatchInfoList.length() - 1).getString("version");
        } else {
            latest_ver = mCurrReleaseInfo.getString("version");
        }
        return latest_ver;
    }

    public String getPatchAppName()
    {
        return mPatchAppName;
    }

    /**
     * Drops the suffix after the last dash until a branch matches. "main-feature-x" tries
     * "main-feature-x", then "main-feature", then "main", and returns null if none is found or the
     * name is null.
     */
    private JSONArray getBranchHierarchy(Document relatedinfo_doc)
    {
        JSONArray branch_hierarchy = null;
        String branch_name = AutoUpdateBaseInfo.getSeldaNixCoreBranchName();
        while (branch_name != null) {
            branch_hierarchy = tryMatchBranchHierarchy(relatedinfo_doc, branch_name);
            if (branch_hierarchy != null) {
                break;
            } else {
                int last_sep = branch_name.lastIndexOf('-');
                branch_name = (last_sep < 0) ? null : branch_name.substring(0, last_sep);
            }
        }
        return branch_hierarchy;
    }

    private JSONArray tryMatchBranchHierarchy(Document relatedinfo_doc, String branch_name)
    {
        String expression;
        Node branch_node;
        JSONArray branch_hierarchy = null;

        // The double slash searches branch elements nested at any depth under branches, so a
        // sub-branch is found inside its parent's element.
        expression = "/root/related/branches//branch[@name='" + branch_name + "']";
        branch_node = XPathUtils.getNode(relatedinfo_doc, expression);
        if (branch_node == null) {
            return null;
        }

        try {
            branch_hierarchy = new JSONArray();
            int idx = 0;
            // Walks from the matched element up through its parents while they are still branch
            // elements; the walk stops at the enclosing branches element.
            while (branch_node != null && branch_node.getNodeName().equals("branch")) {
                JSONObject branch_obj = new JSONObject();
                NamedNodeMap attribs = branch_node.getAttributes();
                // getNamedItem returns null for an absent attribute, so a branch without a name
                // throws here and the catch turns the whole match into null.
                String attrib_val = attribs.getNamedItem("name").getNodeValue();
                branch_obj.put("name", attrib_val);

                if (attribs.getNamedItem("patchapp") != null) {
                    attrib_val = attribs.getNamedItem("patchapp").getNodeValue();
                    branch_obj.put("patchapp", attrib_val);
                }
                branch_hierarchy.put(idx, branch_obj);
                idx++;
                branch_node = branch_node.getParentNode();
            }
            Log.i(TAG, "branch hierarchy depth:" + branch_hierarchy.length());
        } catch (Exception e) {
            Log.d(TAG, "Can't get branch <" + branch_name + "> from related info file.");
            branch_hierarchy = null;
        }

        return branch_hierarchy;
    }

    /**
     * Follows the preid links from the current id: each step finds the release whose preid equals
     * the last id, then continues from that release's id.
     */
    private JSONArray getPatchInfoList(Document relatedinfo_doc, JSONArray branch_hierarchy) throws JSONException
    {
        JSONArray patch_list = new JSONArray();
        String id = mCurrReleaseId;
        JSONObject patch_obj = null;
        int idx=0;

        // Stops when no successor exists, or when a release has an empty or missing id, since
        // optString then returns an empty string.
        while (!id.isEmpty()) {
            patch_obj = getUpdateReleaseInfo(relatedinfo_doc, branch_hierarchy, id);
            if(patch_obj == null) {
                break;
            } else {
                patch_list.put(idx, patch_obj);
                id = patch_obj.optString("id");
                idx++;
            }
        }
        // An empty chain becomes null, which the callers read as already on the latest version.
        return (patch_list.length() != 0)?patch_list:null;
    }

    /**
     * Entries are keyed by library name through a linear search, so a library repeated across
     * releases updates one object instead of adding another.
     */
    private JSONArray checkAndMakePatchMap(JSONArray patchinfo_list) throws JSONException
    {
        JSONArray patchdetails_map = new JSONArray();

        for(int idx=0; idx<patchinfo_list.length(); idx++) {
            JSONObject patch_info = patchinfo_list.getJSONObject(idx);
            String detail_url = patch_info.getString("url");
            String detail_baseurl = detail_url.substring(0, detail_url.lastIndexOf('/')) + "/";
            JSONObject library_info;
            JSONObject patch_obj;
            String patch_name;
            int len = patch_info.getJSONArray("libraries").length();
            for(int arrayidx=0; arrayidx < len; arrayidx++) {
                library_info = patch_info.getJSONArray("libraries").getJSONObject(arrayidx);
                patch_name = library_info.getString("name");
                patch_obj = null;
                for(int mapidx=0; mapidx<patchdetails_map.length(); mapidx++) {
                    JSONObject obj = patchdetails_map.getJSONObject(mapidx);
                    if(obj.getString("name").equals(patch_name)) {
                        patch_obj = obj;
                        break;
                    }
                }
                if(patch_obj == null) {
                    patch_obj = new JSONObject();
                    patchdetails_map.put(patch_obj);
                }
                patch_obj.put("name", patch_name);
                // Size and tarball URL are overwritten on each release, so the last release in the
                // list decides them.
                patch_obj.put("size", library_info.getLong("size"));
                patch_obj.put("url", detail_baseurl + library_info.getString("tarball"));
                // currmd5 is only set the first time a library appears. For a library in release A
                // (premd5 p1, sufmd5 s1) and then B (premd5 s1, sufmd5 s2), the result is currmd5
                // p1 and latestmd5 s2.
                if(patch_obj.optString("currmd5", "").isEmpty())
                {
                    patch_obj.put("currmd5", library_info.getString("premd5"));
                }
                patch_obj.put("latestmd5", library_info.getString("sufmd5"));
                JSONArray patch_array = patch_obj.optJSONArray("libraries");
                if(patch_array == null) {
                    patch_array = new JSONArray();
                    patch_obj.put("libraries", patch_array);
                }
                // Patches are appended in release order, so the array lists the steps from the
                // current state to the latest one.
                if(library_info.has("patchname")) {
                    JSONObject patch = new JSONObject();
                    patch.put("patchmd5", library_info.getString("patchmd5"));
                    patch.put("patchsize", library_info.getString("patchsize"));
                    patch.put("url", library_info.getString("url"));
                    patch_array.put(patch_array.length(), patch);
                }
            }
        }

        Log.d(TAG, "mPatchMap = " + patchdetails_map.toString());
        return patchdetails_map;
    }

    /**
     * Searches for a successor of id branch by branch, nearest first; the first release whose
     * preid matches is returned.
     */
    private JSONObject getUpdateReleaseInfo(Document relatedinfo_doc, JSONArray branch_hierarchy, String id) throws JSONException
    {
        String expression;
        Node patch_node = null;
        JSONObject patch_obj = null;
        int idx=0;

        try {
            for(idx=0; idx < branch_hierarchy.length(); idx++) {
                String branch = branch_hierarchy.getJSONObject(idx).getString("name");
                expression = "/root/related/releases/release[@branch='" + branch + "' and @preid='" + id +"']";
                patch_node = XPathUtils.getNode(relatedinfo_doc, expression);
                if(patch_node != null) {
                    break;
                }
            }
            if(patch_node == null) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        patch_obj = convertReleaseInfo(patch_node);
        return patch_obj;
    }

    /**
     * version, branch, id and preid are required; a missing one makes getNamedItem return null and
     * getNodeValue throw.
     */
    private JSONObject convertReleaseInfo(Node xmlnode) throws JSONException
    {
        JSONObject jsonobj = new JSONObject();

        NamedNodeMap attribs = xmlnode.getAttributes();
        String attrib_val;

        attrib_val = attribs.getNamedItem("version").getNodeValue();
        jsonobj.put("version", attrib_val);

        attrib_val = attribs.getNamedItem("branch").getNodeValue();
        jsonobj.put("branch", attrib_val);

        attrib_val = attribs .getNamedItem("id").getNodeValue();
        jsonobj.put("id", attrib_val);

        attrib_val = attribs.getNamedItem("preid").getNodeValue();
        jsonobj.put("preid", attrib_val);

        // The release's download URL is the element's text, trimmed of surrounding whitespace.
        attrib_val = xmlnode.getTextContent().trim();
        jsonobj.put("url", attrib_val);

        Node option_node;

        // An optional flag is stored only when it parses as true, ignoring case; absent flags
        // later read as false through optBoolean.
        option_node = attribs.getNamedItem("enforcement");
        if(option_node != null && Boolean.parseBoolean(option_node.getNodeValue())) {
            jsonobj.put("enforcement", true);
        }

        option_node = attribs.getNamedItem("straight");
        if(option_node != null && Boolean.parseBoolean(option_node.getNodeValue())) {
            jsonobj.put("straight", true);
        }

        return jsonobj;
    }

    /**
     * Returns -1 when the document does not describe this release or holds an unknown child tag;
     * otherwise it replaces the libraries array on patch_info and returns 0.
     */
    private int appendPatchDetails(Document relatedinfo_doc, JSONObject patch_info, boolean silent_update_add_only) throws JSONException
    {
        // The version must be an integer or parseInt throws. The parsed value is what goes into
        // the query, so "012" is searched as '12'.
        int patch_ver = Integer.parseInt(patch_info.getString("version"));
        // The root element must be a release whose version and branch both match the entry, which
        // catches a detail file that belongs to another release.
        String expression = "/release[@version='" + patch_ver + "'" +
                " and @branch='" + patch_info.getString("branch") + "']";
        Node release_node = XPathUtils.getNode(relatedinfo_doc, expression);
        if (release_node == null) {
            return -1;
        }

        expression = "/release/libraries/library";
        NodeList library_list = XPathUtils.getNodeSet(relatedinfo_doc, expression);
        if (library_list == null) {
            return -1;
        }

        JSONArray libraries_details = new JSONArray();
        String detail_url = patch_info.getString("url");
        // The url must contain a slash; for "r/12/detail.xml" the base is "r/12/", and patchname
        // "lib.patch" gives "r/12/lib.patch".
        String detail_baseurl = detail_url.substring(0, detail_url.lastIndexOf('/')) + "/";
        for(int idx=0; idx < library_list.getLength(); idx++) {
            Node library_node = library_list.item(idx);
            JSONObject library_obj = new JSONObject();
            NodeList childlist = library_node.getChildNodes();

            for(int cidx=0; cidx<childlist.getLength(); cidx++) {
                Node nodeinfo = childlist.item(cidx);
                // Only element children are read, so whitespace text nodes between tags are
                // skipped.
                if(nodeinfo.getNodeType() == Node.ELEMENT_NODE) {
                    String nodename = nodeinfo.getNodeName();
                    String nodecontent = nodeinfo.getTextContent().trim();
                    if(nodename.equals("name")) {
                        library_obj.put("name", nodecontent);
                    } else if(nodename.equals("size")) {
                        // Numeric tags go through parseLong, and non-numeric content throws rather
                        // than returning -1.
                        library_obj.put("size", Long.parseLong(nodecontent));
                    } else if(nodename.equals("tarball")) {
                        library_obj.put("tarball", nodecontent);
                    } else if(nodename.equals("patchname")) {
                        library_obj.put("patchname", nodecontent);
                        library_obj.put("url", detail_baseurl + nodecontent);
                    } else if(nodename.equals("patchsize")) {
                        library_obj.put("patchsize", Long.parseLong(nodecontent));
                    } else if(nodename.equals("patchmd5")) {
                        library_obj.put("patchmd5", nodecontent);
                    } else if(nodename.equals("premd5")) {
                        library_obj.put("premd5", nodecontent);
                    } else if(nodename.equals("sufmd5")) {
                        library_obj.put("sufmd5", nodecontent);
                    } else {
                        // A single unexpected tag fails the whole file instead of being skipped.
                        Log.e(TAG, "unknown details info node name:" + nodename);
                        return -1;
                    }
                }
            }
            // The add-only mode drops libraries with no patch file, so the map only gets libraries
            // that can be patched.
            if(!silent_update_add_only || library_obj.has("patchname")) {
                libraries_details.put(library_obj);
            }
        }
        patch_info.put("libraries", libraries_details);

        return 0;
    }

}
