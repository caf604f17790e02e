// Stand-in for the content shell's core of one shell's web contents. It runs no JavaScript: the
// scripts it is given are kept, the mouse moves it is sent set its hover point, and a scroll
// gesture is open from beginScroll to endScroll.
package org.chromium.content.browser;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.chromium.content_public.browser.NavigationController;
import org.chromium.content_public.browser.WebContents;
import org.chromium.content_shell.Shell;
import org.chromium.media.MediaPlayerBridge;

public class ContentViewCore {
    /** Told when a frame of the page navigates; "ifr_main" names the main iframe. */
    public interface BrowserStateListener {
        void OnIframeUrlChange(ContentViewCore from, String notify_text, String target_url);
    }

    public interface CustomGuestureReceiver {
        void beginScroll();

        void scrollBy(long time_ms, float x, float y, int dx, int dy);

        void moveMouse(long time_ms, int x, int y, int dx, int dy);

        void endScroll(long time_ms);
    }

    /** Receives the result of a script as JSON; the stand-in never has one. */
    public interface JavaScriptCallback {
        void handleJavaScriptResult(String json_result);
    }

    private final Shell mShell;
    private final List<String> mScripts = new ArrayList<String>();
    private final Point mHoverPoint = new Point();
    private boolean mScrolling = false;

    public ContentViewCore(Shell shell) {
        mShell = shell;
    }

    public WebContents getWebContents() {
        return new WebContents() {
            @Override
            public NavigationController getNavigationController() {
                return new NavigationController() {
                    @Override
                    public void reload(boolean check_for_repost) {
                        mShell.reload();
                    }
                };
            }
        };
    }

    public void evaluateJavaScript(String script, JavaScriptCallback callback) {
        synchronized (mScripts) {
            mScripts.add(script);
        }
    }

    /** The scripts given to this core, oldest first. */
    public List<String> getEvaluatedScripts() {
        synchronized (mScripts) {
            return new ArrayList<String>(mScripts);
        }
    }

    public MediaPlayerBridge.MediaPlayerBridgeHelper getMediaPlayerBridgeHelper() {
        return new MediaPlayerBridge.MediaPlayerBridgeHelper(mShell);
    }

    /** The engine's request token; the stand-in can't compute it. */
    public String getParserToken(String src_token) {
        return null;
    }

    public CustomGuestureReceiver getCustomGuestureReceiver() {
        return mGestureReceiver;
    }

    public Point getHoverPoint() {
        return new Point(mHoverPoint);
    }

    public boolean isScrolling() {
        return mScrolling;
    }

    private final CustomGuestureReceiver mGestureReceiver = new CustomGuestureReceiver() {
        @Override
        public void beginScroll() {
            mScrolling = true;
        }

        @Override
        public void scrollBy(long time_ms, float x, float y, int dx, int dy) {
        }

        @Override
        public void moveMouse(long time_ms, int x, int y, int dx, int dy) {
            mHoverPoint.set(x, y);
        }

        @Override
        public void endScroll(long time_ms) {
            mScrolling = false;
        }
    };
}
