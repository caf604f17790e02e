/*
 * Connects a native video-URL parser to JavaScript callbacks in the web page. The constructor
 * creates the parser and a script updater, then on a background thread runs the update before
 * initialising the parser. parseVideo and parseVideoDiscard record the URL with its success and
 * error callback names in a list, then start parsing. notifyParseResult later finds the first
 * recorded URL that contains the result's htmlUrl, calls the matching JavaScript function with the
 * escaped result, and drops that entry. parseToken answers the updater's token requests through
 * the content view core.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.seldanix.parseradapter.UpdateSeldanixLua;
import com.seldanix.parseradapter.VideoUrlParser;

import java.util.ArrayList;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONException;
import org.json.JSONObject;

public class SeldanixParserHelper implements VideoUrlParser.ParseResultCallback, UpdateSeldanixLua.ParseTokenCallback {
    private static final String TAG = "SeldanixParserHelper";
    private TvMainActivity mTvMainActivity = null;
    private static final String mParseErrorCallback = "iframe_page_cast_.contentWindow.playErrorCallback";
    private VideoUrlParser mVideoParser = null;
    private UpdateSeldanixLua mUpdateLua = null;
    private long mStartTime = 0;

    public SeldanixParserHelper(TvMainActivity activity) {
        mTvMainActivity = activity;
        initVideoParser();
    }

    private void initVideoParser() {
        mVideoParser = new VideoUrlParser(mTvMainActivity.getActualActivity(), this);
        mUpdateLua = new UpdateSeldanixLua(mTvMainActivity.getActualActivity(), this);
        // Update and init run one after the other on the same thread, so init starts only after
        // Update returns. The constructor does not wait for either.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mUpdateLua.Update();
                mVideoParser.init();
            }
        }).start();
    }

    /**
     * Unlike parseVideo, this takes no error callback, so failures always go to the fixed
     * cast-iframe handler.
     */
    public void parseVideoDiscard(String url, boolean canCrack, String callback) {
        if (mVideoParser == null)
            return ;

        String finalCallback = null;
        // A missing callback still records an entry, so the later result is consumed and removed
        // without any JavaScript call.
        if (callback == null || callback.isEmpty()) {
            Log.e(TAG, "parseVideo: callback not found");
        } else {
            finalCallback = callback;
        }
        parse_callback_map tmp = new parse_callback_map();
        tmp.url = url;
        tmp.callback_ = finalCallback;
        tmp.err_callback_ = mParseErrorCallback;
        tmp.needMoreinfo= true;
        cb_map.add(tmp);
        mStartTime = System.currentTimeMillis();
        mVideoParser.ParseUrl(url);
    }
    public void parseVideo(String url, boolean canCrack, String callback,String callback_err) {
        if (mVideoParser == null)
            return ;

        String finalCallback = null;
        String finalCallbackError = mParseErrorCallback;
        if (callback == null || callback.isEmpty()) {
            Log.e(TAG, "parseVideo: callback not found");
        } else {
            finalCallback = callback;
        }
        // A null or empty error callback keeps the default cast-iframe handler.
        if (callback_err == null || callback_err.isEmpty()) {
        }else {
           finalCallbackError = callback_err;
        }
        parse_callback_map tmp = new parse_callback_map();
        tmp.url = url;
        tmp.callback_ = finalCallback;
        tmp.err_callback_ = finalCallbackError;
        tmp.needMoreinfo= true;
        // Entries are appended to the end, so when the same URL is requested twice, the earlier
        // entry is answered first.
        cb_map.add(tmp);
        // mStartTime is shared, so with several requests in flight the logged cost time measures
        // from the latest request.
        mStartTime = System.currentTimeMillis();
        mVideoParser.ParseUrl(url);

    }
    @Override
    public String parseToken(String partnum) {
        // Called by the script updater. The token for partnum comes from the content view core of
        // the activity's ContentViewProxy.
        return mTvMainActivity.quickGet(ContentViewProxy.class).getContentViewCore().getParserToken(partnum);
    }

    private ArrayList<parse_callback_map> cb_map = new ArrayList<>(); //可以存在多个回调与url对应
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    @Override
    public void notifyParseResult(boolean success, String json_string) {
        String preferredUrl = "";
        String htmlUrl = null;
        try {
            JSONObject jo = new JSONObject(json_string);
            // A missing preferredUrl reads as empty; without an htmlUrl entry, htmlUrl stays null and
            // the result is dropped without calling any callback.
            preferredUrl = jo.optString("preferredUrl");
            htmlUrl = jo.getString("htmlUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (htmlUrl == null)
            return ;

        if (success) {
            //把url之前对应的回调发送出去
            for (int i = 0; i < cb_map.size(); i++) {
                // Matching is by substring: a stored url "v/123?p=1" matches an htmlUrl of
                // "v/123". Only the first such entry is answered per result.
                if (cb_map.get(i).url.indexOf(htmlUrl) > -1) {
                    if (cb_map.get(i).callback_ != null) {
                        // Both parse methods set needMoreinfo to true, so their entries receive
                        // the full result JSON. Only an entry with it false and a non-empty
                        // preferredUrl would get the preferredUrl alone.
                        if (cb_map.get(i).needMoreinfo || preferredUrl == null || preferredUrl.isEmpty()) {
                            mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(cb_map.get(i).callback_ + "('" + toJsString(json_string) + "')");
                        } else {
                            mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(cb_map.get(i).callback_ + "('" + toJsString(preferredUrl) + "')");
                        }
                    }
                    // Removing the entry and then breaking at once means the element that shifts
                    // into index i is never skipped.
                    cb_map.remove(i); //ok remove from list
                    Log.i(TAG,"alex costTime::"+(System.currentTimeMillis() -mStartTime));
                    break;
                }
            }
        } else {
            for (int i = 0; i < cb_map.size(); i++) {
                if (cb_map.get(i).url.indexOf(htmlUrl) > -1) {
                    if (cb_map.get(i).err_callback_ != null) {
                        // The error callback receives the full result JSON, escaped the same way
                        // as on success.
                        mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(cb_map.get(i).err_callback_ + "('" + toJsString(json_string) + "')");
                    }
                    cb_map.remove(i);
                    break;
                }
            }
        }
    }

    // escapes a value for use inside a single-quoted JavaScript string literal
    private static String toJsString(String value) {
        // A null value yields the text null, which the caller's surrounding quotes turn into the
        // string 'null'.
        if (value == null)
            return "null";
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // For example, it's followed by a newline becomes it\'s\n, so the value can neither
            // close the quote nor break the line.
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // U+2028 and U+2029 count as line terminators inside JavaScript string literals in
                // older engines, so they are escaped too.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * One pending request: the URL passed to the parser, the JavaScript function names for success
     * and error (either may be null), and whether the success call gets the full JSON.
     */
    private class parse_callback_map {
        public String url;
        public String callback_;
        public String err_callback_;
        public boolean needMoreinfo;
    }
}
