// Stand-in for the content shell's proxy to the content view of the active shell: one per shell
// manager, following whichever shell is shown. It runs no JavaScript: the objects given to
// addJavascriptInterface are kept by name for every shell, and the scripts given to
// evaluateJavaScript are kept in order and handed to the active shell's core.
package org.chromium.content.browser;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;

public class ContentViewProxy {
    /** Told when the active shell, and so the active core, changes; either core may be null. */
    public interface CoreChangedListener {
        void onCoreChanged(ContentViewCore old_core, ContentViewCore new_core);
    }

    private final ShellManager mShellManager;
    private final Map<String, Object> mJavascriptInterfaces = new HashMap<String, Object>();
    private final List<String> mScripts = new ArrayList<String>();
    private final List<CoreChangedListener> mCoreChangedListeners = new ArrayList<CoreChangedListener>();
    private ContentViewCore.BrowserStateListener mBrowserStateListener;
    private FrameLayout mVideoLayer;

    public ContentViewProxy(ShellManager shell_manager) {
        mShellManager = shell_manager;
    }

    /** Exposes the object's @JavascriptInterface methods to pages under name. */
    public void addJavascriptInterface(Object object, String name) {
        synchronized (mJavascriptInterfaces) {
            mJavascriptInterfaces.put(name, object);
        }
    }

    /** Exposes all of the object's public methods to pages under name. */
    public void addJavascriptInterfaceNoAnnotation(Object object, String name) {
        addJavascriptInterface(object, name);
    }

    /** The object that pages reach under name, or null. */
    public Object getJavascriptInterface(String name) {
        synchronized (mJavascriptInterfaces) {
            return mJavascriptInterfaces.get(name);
        }
    }

    /** The names that pages can reach. */
    public List<String> getJavascriptInterfaceNames() {
        synchronized (mJavascriptInterfaces) {
            return new ArrayList<String>(mJavascriptInterfaces.keySet());
        }
    }

    public void evaluateJavaScript(String script) {
        synchronized (mScripts) {
            mScripts.add(script);
        }
        ContentViewCore core = getContentViewCore();
        if (core != null) {
            core.evaluateJavaScript(script, null);
        }
    }

    /** Like evaluateJavaScript; the engine holds the script until the page can run it. */
    public void ensuredEvalScript(String script) {
        evaluateJavaScript(script);
    }

    /** Every script given to this proxy, oldest first. */
    public List<String> getEvaluatedScripts() {
        synchronized (mScripts) {
            return new ArrayList<String>(mScripts);
        }
    }

    public boolean canGoBack() {
        Shell shell = mShellManager.getActiveShell();
        return shell != null && shell.canGoBack();
    }

    public boolean canGoForward() {
        Shell shell = mShellManager.getActiveShell();
        return shell != null && shell.canGoForward();
    }

    public void goBack() {
        Shell shell = mShellManager.getActiveShell();
        if (shell != null) {
            shell.goBack();
        }
    }

    public void goForward() {
        Shell shell = mShellManager.getActiveShell();
        if (shell != null) {
            shell.goForward();
        }
    }

    public ContentViewCore getContentViewCore() {
        Shell shell = mShellManager.getActiveShell();
        return shell == null ? null : shell.getContentViewCore();
    }

    public View getContentView() {
        Shell shell = mShellManager.getActiveShell();
        return shell == null ? null : shell.getContentView();
    }

    /** The page's area in the shell manager; the stand-in has no bar above the page. */
    public Rect coreGetWebPageBounds() {
        return new Rect(0, 0, mShellManager.getWidth(), mShellManager.getHeight());
    }

    public void coreSetVideoLayoutLayer(FrameLayout video_layer) {
        mVideoLayer = video_layer;
    }

    public void coreSetBrowserStateListener(ContentViewCore.BrowserStateListener listener) {
        mBrowserStateListener = listener;
    }

    public void addCoreChangedListener(CoreChangedListener listener) {
        mCoreChangedListeners.add(listener);
    }

    /** The engine's request token; the stand-in can't compute it. */
    public String getParserToken(String src_token) {
        return null;
    }

    /** A frame of a shell's page navigated. */
    public void notifyIframeUrlChange(ContentViewCore from, String notify_text, String target_url) {
        if (mBrowserStateListener != null) {
            mBrowserStateListener.OnIframeUrlChange(from, notify_text, target_url);
        }
    }

    /** The shell manager showed another shell, or lost the last one. */
    public void onActiveShellChanged(Shell old_shell, Shell new_shell) {
        ContentViewCore old_core = old_shell == null ? null : old_shell.getContentViewCore();
        ContentViewCore new_core = new_shell == null ? null : new_shell.getContentViewCore();
        for (CoreChangedListener listener : new ArrayList<CoreChangedListener>(mCoreChangedListeners)) {
            listener.onCoreChanged(old_core, new_core);
        }
    }
}
