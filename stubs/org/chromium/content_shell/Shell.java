// Stand-in for one shell (tab) of the content shell. It renders no page: its content view draws
// the tab's name and address. The page that a shell loads hosts the site in its main frame (the
// runtime's page names it after "target_url="); the shell keeps that frame's back/forward
// history and reports each of its navigations to the browser-state listener as "ifr_main".
package org.chromium.content_shell;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.chromium.content.browser.ContentViewCore;

public class Shell extends FrameLayout {
    /** Data that the embedder attaches to a shell. */
    public static class ShellExData {
    }

    private final ShellManager mManager;
    private final ContentViewCore mContentViewCore;
    private final PageView mContentView;
    private String mUrl = null;
    private final List<String> mHistory = new ArrayList<String>();
    private final List<Point> mTaps = new ArrayList<Point>();
    private int mHistoryIndex = -1;
    private String mTabName;
    private ShellExData mExData;

    Shell(Context context, ShellManager manager, String tab_name, ShellExData ex_data) {
        super(context);
        mManager = manager;
        mTabName = tab_name;
        mExData = ex_data;
        mContentViewCore = new ContentViewCore(this);
        mContentView = new PageView(context);
        addView(mContentView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public String getTabName() {
        return mTabName;
    }

    void setTabName(String tab_name) {
        mTabName = tab_name;
    }

    public ShellExData getExData() {
        return mExData;
    }

    public void setExData(ShellExData ex_data) {
        mExData = ex_data;
    }

    public ContentViewCore getContentViewCore() {
        return mContentViewCore;
    }

    public View getContentView() {
        return mContentView;
    }

    /** The address the shell loaded, or null before anything was loaded. */
    public String getUrl() {
        return mUrl;
    }

    /** The address in the page's main frame, or null before anything was loaded. */
    public String getMainFrameUrl() {
        return mHistoryIndex < 0 ? null : mHistory.get(mHistoryIndex);
    }

    /** Loads an address as the shell's page, which starts a new main-frame history. */
    public void loadUrl(String url) {
        mUrl = url;
        mHistory.clear();
        int target_at = url.indexOf("target_url=");
        mHistory.add(target_at < 0 ? url : url.substring(target_at + "target_url=".length()));
        mHistoryIndex = 0;
        mContentView.invalidate();
    }

    /** The page's main frame navigated to url, dropping any forward history. */
    public void navigateMainFrame(String url) {
        while (mHistory.size() > mHistoryIndex + 1) {
            mHistory.remove(mHistory.size() - 1);
        }
        mHistory.add(url);
        mHistoryIndex = mHistory.size() - 1;
        mContentView.invalidate();
        mManager.getContentViewProxy().notifyIframeUrlChange(mContentViewCore, "ifr_main", url);
    }

    public boolean canGoBack() {
        return mHistoryIndex > 0;
    }

    public boolean canGoForward() {
        return mHistoryIndex < mHistory.size() - 1;
    }

    public void goBack() {
        if (canGoBack()) {
            moveInHistory(-1);
        }
    }

    public void goForward() {
        if (canGoForward()) {
            moveInHistory(1);
        }
    }

    /** Where the page was tapped, oldest first, in the content view's coordinates. */
    public List<Point> getTaps() {
        return new ArrayList<Point>(mTaps);
    }

    public void reload() {
        mContentView.invalidate();
    }

    private void moveInHistory(int step) {
        mHistoryIndex += step;
        mContentView.invalidate();
        mManager.getContentViewProxy().notifyIframeUrlChange(mContentViewCore, "ifr_main", getMainFrameUrl());
    }

    /** Draws the tab's name and address, and takes the key focus of the page. */
    private class PageView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PageView(Context context) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
            setBackgroundColor(Color.rgb(32, 48, 72));
            mPaint.setColor(Color.WHITE);
            mPaint.setTextSize(28);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawText("Tab: " + mTabName, 40, 60, mPaint);
            canvas.drawText(String.valueOf(getMainFrameUrl()), 40, 110, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mTaps.add(new Point((int) event.getX(), (int) event.getY()));
            }
            return true;
        }
    }
}
