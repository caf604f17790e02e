// Stand-in for the updater of the video parser's Lua scripts, which come from its maker's server
// (not available): there is no script to fetch, so an update leaves the parser without one.
package com.seldanix.parseradapter;

import android.content.Context;
import android.util.Log;

public class UpdateSeldanixLua {
    private static final String TAG = "UpdateSeldanixLua";

    /** Signs a part of the request to the script server. */
    public interface ParseTokenCallback {
        String parseToken(String partnum);
    }

    public UpdateSeldanixLua(Context context, ParseTokenCallback callback) {
    }

    public void Update() {
        Log.w(TAG, "Update(): no script server, the parser has no scripts");
    }
}
