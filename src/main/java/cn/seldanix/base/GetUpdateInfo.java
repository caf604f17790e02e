package cn.seldanix.base;

import cn.seldanix.dyload_base.base_utils.HttpCommunication;

/**
 * Release notes of an update.
 */
public class GetUpdateInfo {
    private static final String TAG = "GetUpdateInfo";

    /** The text at the update's description address. */
    public static String getVersionDetail(String desc_url) throws Exception {
        // Whatever the fetch throws goes to the caller unchanged; nothing is caught here.
        return HttpCommunication.getFileStringFromServer(desc_url);
    }
}
