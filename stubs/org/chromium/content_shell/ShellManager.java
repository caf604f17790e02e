// Stand-in for the content shell's shell manager: the view that holds the shells (tabs) by name,
// shows the active one, and tells its listeners about tab switches and a loss of every shell.
package org.chromium.content_shell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.chromium.content.browser.ContentReadbackHandler;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.ContentViewRenderView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShellManager extends FrameLayout {
    private static final String TAG = "ShellManager";

    public static final String TAB_HOME = "home";
    public static final String TAB_DEFAULT = "default";
    public static final String TAB_UNSPECIFIED = "unspecified";

    public interface ShellDownloader {
        void downloadFile(String download_url, String origin_download_url, String suggest_name,
                String mime_type, long total_size_bytes);
    }

    public interface AccidentListener {
        void onNoActiveShell();
    }

    public interface TabSwitchListener {
        void onTabSwitchTo(String to_tab);
    }

    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Shell> mShells = new LinkedHashMap<String, Shell>();
    /** Shells in the order they were last shown, the active one last. */
    private final List<Shell> mShownOrder = new ArrayList<Shell>();
    private final List<AccidentListener> mAccidentListeners = new ArrayList<AccidentListener>();
    private final List<TabSwitchListener> mTabSwitchListeners = new ArrayList<TabSwitchListener>();
    private final ContentViewProxy mContentViewProxy = new ContentViewProxy(this);
    private final ContentViewRenderView mContentViewRenderView = new ContentViewRenderView();
    private Shell mActiveShell;
    private Shell mFirstShell;
    private ShellDownloader mShellDownloader;

    public ShellManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentViewProxy getContentViewProxy() {
        return mContentViewProxy;
    }

    public ContentViewRenderView getContentViewRenderView() {
        return mContentViewRenderView;
    }

    public void setShellDownloader(ShellDownloader downloader) {
        mShellDownloader = downloader;
    }

    /** A page started a download: it is handed to the downloader, when one is set. */
    public void startDownload(String download_url, String origin_download_url, String suggest_name,
            String mime_type, long total_size_bytes) {
        if (mShellDownloader != null) {
            mShellDownloader.downloadFile(download_url, origin_download_url, suggest_name,
                    mime_type, total_size_bytes);
        }
    }

    public void addAccidentListener(AccidentListener listener) {
        mAccidentListeners.add(listener);
    }

    public void addTabSwitchListener(TabSwitchListener listener) {
        mTabSwitchListeners.add(listener);
    }

    /** Makes the shell the browser starts with, named TAB_UNSPECIFIED, and shows it. */
    public void createFirstShell() {
        mFirstShell = addShell(TAB_UNSPECIFIED, null);
        showShell(mFirstShell);
    }

    public Shell getShell(String tab_name) {
        return mShells.get(tab_name);
    }

    public Shell getShell(ContentViewCore content_view_core) {
        for (Shell shell : mShells.values()) {
            if (shell.getContentViewCore() == content_view_core) {
                return shell;
            }
        }
        return null;
    }

    public Shell getActiveShell() {
        return mActiveShell;
    }

    /** Starts a shell at url and shows it; a shell of the same name is replaced. */
    public void launchShell(String tab_name, Shell.ShellExData ex_data, String url) {
        Shell shell = addShell(tab_name, ex_data);
        shell.loadUrl(url);
        showShell(shell);
    }

    /** Starts a shell at url behind the active one. */
    public void launchBackgroundShell(String tab_name, Shell.ShellExData ex_data, String url) {
        Shell shell = addShell(tab_name, ex_data);
        shell.loadUrl(url);
        mShownOrder.add(0, shell);
    }

    public void switchToShell(String tab_name) {
        Shell shell = mShells.get(tab_name);
        if (shell == null) {
            Log.e(TAG, "switchToShell(): no shell named " + tab_name);
            return;
        }
        showShell(shell);
    }

    /** Closes the named shell, if any. When the active one closes, the one shown before it is
     *  shown again; when none is left, the accident listeners are told. */
    public void closeShell(String tab_name) {
        Shell shell = mShells.remove(tab_name);
        if (shell == null) {
            return;
        }
        mShownOrder.remove(shell);
        removeView(shell);
        if (shell == mFirstShell) {
            mFirstShell = null;
        }
        if (shell != mActiveShell) {
            return;
        }
        mActiveShell = null;
        if (!mShownOrder.isEmpty()) {
            showShell(mShownOrder.get(mShownOrder.size() - 1));
        } else {
            mContentViewProxy.onActiveShellChanged(shell, null);
            for (AccidentListener listener : new ArrayList<AccidentListener>(mAccidentListeners)) {
                listener.onNoActiveShell();
            }
        }
    }

    public boolean isShellAlive(String tab_name) {
        return mShells.containsKey(tab_name);
    }

    /** {"tabName": the active shell's name, "list": every shell's name}. */
    public String listShells() {
        JSONObject result = new JSONObject();
        try {
            result.put("tabName", mActiveShell == null ? "" : mActiveShell.getTabName());
            result.put("list", new JSONArray(mShells.keySet()));
        } catch (JSONException e) {
            Log.e(TAG, "listShells(): JSON error");
        }
        return result.toString();
    }

    public void renameFirstShell(String new_name) {
        if (mFirstShell == null) {
            Log.e(TAG, "renameFirstShell(): the first shell is gone");
            return;
        }
        mShells.remove(mFirstShell.getTabName());
        Shell replaced = mShells.remove(new_name);
        if (replaced != null) {
            mShownOrder.remove(replaced);
            removeView(replaced);
        }
        mFirstShell.setTabName(new_name);
        mShells.put(new_name, mFirstShell);
    }

    /** Loads url into the shell the browser started with. */
    public void setStartupUrl(String url) {
        if (mFirstShell != null) {
            mFirstShell.loadUrl(url);
        }
    }

    /** Draws the active shell into a bitmap, handed to the callback on the main thread. */
    public void takeScreenshot(final ContentReadbackHandler.GetBitmapCallback callback) {
        Bitmap bitmap = null;
        Shell shell = mActiveShell;
        if (shell != null && shell.getWidth() > 0 && shell.getHeight() > 0) {
            bitmap = Bitmap.createBitmap(shell.getWidth(), shell.getHeight(), Bitmap.Config.ARGB_8888);
            shell.draw(new Canvas(bitmap));
        }
        final Bitmap result = bitmap;
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFinishGetBitmap(result);
            }
        });
    }

    private Shell addShell(String tab_name, Shell.ShellExData ex_data) {
        closeReplacedShell(tab_name);
        Shell shell = new Shell(getContext(), this, tab_name, ex_data);
        shell.setVisibility(View.GONE);
        addView(shell, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mShells.put(tab_name, shell);
        return shell;
    }

    private void closeReplacedShell(String tab_name) {
        Shell old_shell = mShells.remove(tab_name);
        if (old_shell != null) {
            mShownOrder.remove(old_shell);
            removeView(old_shell);
            if (old_shell == mFirstShell) {
                mFirstShell = null;
            }
        }
    }

    private void showShell(Shell shell) {
        Shell old_shell = mActiveShell;
        if (old_shell != null && old_shell != shell) {
            old_shell.setVisibility(View.GONE);
        }
        mActiveShell = shell;
        mShownOrder.remove(shell);
        mShownOrder.add(shell);
        shell.setVisibility(View.VISIBLE);
        shell.getContentView().requestFocus();
        if (old_shell != shell) {
            mContentViewProxy.onActiveShellChanged(old_shell, shell);
        }
        for (TabSwitchListener listener : new ArrayList<TabSwitchListener>(mTabSwitchListeners)) {
            listener.onTabSwitchTo(shell.getTabName());
        }
        mContentViewRenderView.onSetWindowToNewShell();
        for (int frame = 1; frame <= 3; frame++) {
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mContentViewRenderView.onSwapBuffersCompleted();
                }
            }, frame * 16L);
        }
    }
}
