/*
 * Turns an update outcome into a call of a named JavaScript function on the manager's current
 * content view, doing nothing when either is null. For example, function "cb", reason 3 and a null
 * description evaluate cb('error', 3, "null").
 */
package com.seldanix.h5runtime.tools;

import org.json.JSONObject;

class EvaluateJsCallbacks implements LocalJs.UpdateCallbacks {
    final LocalJsManager mManager;
    final String mCallbackJsFunc;
    EvaluateJsCallbacks(LocalJsManager manager, String callback_js_func) {
        mManager = manager;
        mCallbackJsFunc = callback_js_func;
    }
    @Override
    public void onSuccess(boolean is_new_version) {
        if (mCallbackJsFunc!=null && mManager.getContentViewProxy()!=null) {
            mManager.getContentViewProxy().evaluateJavaScript(mCallbackJsFunc+"('success')");
        }
    }
    public void onError(int reason, String describ) {
        if (mCallbackJsFunc!=null && mManager.getContentViewProxy()!=null) {
            mManager.getContentViewProxy().evaluateJavaScript(mCallbackJsFunc+"('error', "+reason+", "+JSONObject.quote(String.valueOf(describ))+")");
        }
    }
}
