// Stand-in for the video address parser (its maker's Lua scripts turn a video page into the
// address of its stream; not available). Without scripts it can only answer for an address that
// is already a stream (by its file type); for any other page it reports that it has no script.
package com.seldanix.parseradapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoUrlParser {
    /** json carries "htmlUrl" (the page asked for) and, on success, "preferredUrl". */
    public interface ParseResultCallback {
        void notifyParseResult(boolean success, String json);
    }

    private static final String[] STREAM_TYPES = {".mp4", ".m3u8", ".flv", ".ts", ".mkv", ".webm"};

    private final ParseResultCallback mCallback;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public VideoUrlParser(Context context, ParseResultCallback callback) {
        mCallback = callback;
    }

    public void init() {
    }

    public void ParseUrl(final String url) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                String path = url.split("[?#]")[0].toLowerCase();
                boolean is_stream = false;
                for (String type : STREAM_TYPES) {
                    is_stream |= path.endsWith(type);
                }
                JSONObject result = new JSONObject();
                try {
                    result.put("htmlUrl", url);
                    if (is_stream) {
                        result.put("preferredUrl", url);
                    } else {
                        result.put("error", "no parser script for this page");
                    }
                } catch (JSONException e) {
                    is_stream = false;
                }
                mCallback.notifyParseResult(is_stream, result.toString());
            }
        });
    }
}
