package org.chromium.caster_receiver_apk;

import android.util.Log;

import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;

import org.json.JSONObject;

/**
 * The core's processor, for the launcher and the loader. The core knows no command or query of
 * theirs, so each is refused.
 */
public class SeldaNixCoreCtrlMgrProcessor extends ControlManagerProcessor {
    private static final String TAG = "SeldaNixCoreCtrlMgrProcessor";

    @Override
    public int postCommand(int command, JSONObject args) {
        Log.w(TAG, "postCommand(): unsupported command " + command);
        // Every command and query gets RESULT_UNSUPPORTED; args and result are left as they came.
        return RESULT_UNSUPPORTED;
    }

    @Override
    public int postQuery(int query, JSONObject result) {
        Log.w(TAG, "postQuery(): unsupported query " + query);
        return RESULT_UNSUPPORTED;
    }
}
