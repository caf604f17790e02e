package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.seldanix.base.R;

import com.seldanix.h5runtime.BrowserNavigationDelegate;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewCore;

/**
 * The TV menu over the page, opened with the remote's MENU key: back, forward, home and reload.
 * Back and forward look disabled when there is nowhere to go.
 */
public class MenuLayoutView extends FrameLayout {
    private static final String TAG = "MenuLayoutView";

    private TvMainActivity mTvMainActivity;

    public MenuLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call after the children are inflated and before show, because every item id must exist and
     * navigation() needs the activity.
     */
    public void initial(TvMainActivity activity) {
        mTvMainActivity = activity;
        setAction(R.id.back_id, new Runnable() {
            @Override
            public void run() {
                navigation().navGoBack();
            }
        });
        setAction(R.id.forward_id, new Runnable() {
            @Override
            public void run() {
                navigation().navGoForward();
            }
        });
        setAction(R.id.home_id, new Runnable() {
            @Override
            public void run() {
                navigation().navBackToHomePage();
            }
        });
        setAction(R.id.refresh_id, new Runnable() {
            @Override
            public void run() {
                ContentViewCore core = mTvMainActivity.getRuntimeProxy().getContentViewProxy().getContentViewCore();
                // With no page there is no core, and reload is skipped.
                if (core != null) {
                    core.getWebContents().getNavigationController().reload(true);
                }
            }
        });
    }

    public void updateBackForwardImageResource(boolean can_back, boolean can_forward) {
        ((ImageView) findViewById(R.id.back_image_id)).setImageResource(
                can_back ? R.drawable.top_back_selector : R.drawable.tv_webview_back_disable);
        ((ImageView) findViewById(R.id.forward_image_id)).setImageResource(
                can_forward ? R.drawable.top_forward_selector : R.drawable.tv_webview_forward_disable);
        // Disabling stops the click, which swapping the image alone would not do.
        findViewById(R.id.back_id).setEnabled(can_back);
        findViewById(R.id.forward_id).setEnabled(can_forward);
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    /** Shows the menu with the key focus on its home item. */
    public void show() {
        // Back and forward are checked at each opening, since the history may change while the
        // menu is hidden.
        updateBackForwardImageResource(navigation().navCanGoBack(), navigation().navCanGoForward());
        setVisibility(View.VISIBLE);
        findViewById(R.id.home_id).requestFocus();
    }

    public void hide() {
        // GONE makes isShowing false and frees the menu's space.
        setVisibility(View.GONE);
    }

    private BrowserNavigationDelegate navigation() {
        return mTvMainActivity.getRuntimeProxy().getNavigation();
    }

    /** A click on the item runs the action and closes the menu. */
    private void setAction(int item_id, final Runnable action) {
        findViewById(item_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden before the action runs, so the menu is closed whatever the action does to
                // the page.
                hide();
                action.run();
            }
        });
    }
}
