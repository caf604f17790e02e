package com.seldanix.h5runtime;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.HttpDownloadEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.chromium.content.browser.ContentReadbackHandler;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content_shell.ShellManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Browser features beyond the content shell's own: a screenshot of the active tab, and fonts that
 * pages add at run time. The startup switch --custom-fonts names the font configuration that the
 * downloaded fonts go into (its "_fromnet.xml" file); pages add fonts with
 * {"fonts": [{"family": name, "url": address}]}, and their callback gets (errcode, errstr), 0 on
 * success.
 */
public class BrowserExtension {
    private static final String TAG = "BrowserExtension";

    /**
     * Null until set from the startup switch. While null, every font request fails with an error.
     */
    private static String sCustomFontsConfig = null;

    private final ModuleHub mModuleHub;
    private final Handler mWorkThreadHandler;

    public BrowserExtension(Context ctx, ModuleHub hub) {
        mModuleHub = hub;
        // Font downloads block, so requests run here one after another, off the main thread.
        HandlerThread work_thread = new HandlerThread("browser_extension");
        work_thread.start();
        mWorkThreadHandler = new Handler(work_thread.getLooper());
    }

    /** The font configuration file that fonts fetched from the network are written to. */
    public static void setCustomFontsConfig(String config_file) {
        sCustomFontsConfig = config_file;
    }

    public void takeScreenshot(ContentReadbackHandler.GetBitmapCallback callback) {
        mModuleHub.quickGet(ShellManager.class).takeScreenshot(callback);
    }

    /** The content shell brings no DevTools front end, so there is nothing to fetch. */
    public void downloadDevtoolsResources() {
        Log.w(TAG, "downloadDevtoolsResources(): no DevTools front end to download");
    }

    public void configCustomFonts(final String config_json, final String js_callback) {
        mWorkThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                String error = addFonts(config_json);
                // With js_callback "cb" this is (cb)(0,"ok") on success, or (cb)(-1,"download
                // failed: ...") on failure. quote() makes the error a JS string literal.
                final String script = "(" + js_callback + ")(" + (error == null ? 0 : -1) + ","
                        + JSONObject.quote(error == null ? "ok" : error) + ")";
                // The script is evaluated on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mModuleHub.quickGet(ContentViewProxy.class).evaluateJavaScript(script);
                    }
                });
            }
        });
    }

    /** Downloads the fonts beside the configuration file and lists them in it; null on success. */
    private String addFonts(String config_json) {
        if (sCustomFontsConfig == null) {
            return "custom fonts are not enabled";
        }
        try {
            File config_file = new File(sCustomFontsConfig);
            // Fonts go into the configuration file's own folder.
            File font_dir = config_file.getAbsoluteFile().getParentFile();
            font_dir.mkdirs();
            // Bad JSON or a missing "fonts" array ends here with the JSONException text. An empty
            // array writes an empty familyset.
            JSONArray fonts = new JSONObject(config_json).getJSONArray("fonts");
            // The configuration is rewritten whole: only this request's fonts are listed, and
            // earlier ones drop out.
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<familyset>\n");
            for (int i = 0; i < fonts.length(); i++) {
                JSONObject font = fonts.getJSONObject(i);
                String url = font.getString("url");
                // The file name is the url's last path segment, e.g. ".../fonts/b.ttf" gives
                // "b.ttf". Two urls that end alike write the same file.
                File font_file = new File(font_dir, url.substring(url.lastIndexOf('/') + 1));
                if (new HttpDownloadEx(url, font_file.getPath(), null, null).waitForDone()
                        != HttpDownloadEx.REASON_no_error) {
                    // The configuration is left unchanged, but fonts already downloaded in this
                    // request stay on disk.
                    return "download failed: " + url;
                }
                xml.append("    <family name=\"").append(font.getString("family")).append("\">\n")
                        .append("        <font>").append(font_file.getName()).append("</font>\n")
                        .append("    </family>\n");
            }
            xml.append("</familyset>\n");
            FileOutputStream out = new FileOutputStream(config_file);
            try {
                out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            return null;
        } catch (JSONException e) {
            Log.e(TAG, "addFonts(): " + e);
            return e.toString();
        } catch (IOException e) {
            Log.e(TAG, "addFonts(): " + e);
            return e.toString();
        }
    }
}
