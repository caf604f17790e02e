/*
 * Shows and hides a hint panel for phone text input as IME view control, sliding it up from below
 * its final position and back down over 250 ms. The panel layout is inflated once into the given
 * parent and starts invisible. The show animation's start callback loads the hint image and makes
 * the panel visible, and the hide animation's end callback hides it and unloads the image, so the
 * image is loaded only while the panel is on screen. mIsShowing makes repeated show or hide calls
 * no-ops.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.seldanix.base.R;
import cn.seldanix.process_utils.ImageResourceManager;

import com.seldanix.service_client.ImeReceiverPin;

import org.chromium.caster_receiver_apk.TvMainActivity;

public class ImeView implements ImeReceiverPin.ImeViewControl {
    private static final String TAG = "ImeHintView";

    private TvMainActivity mActivity = null;
    private LinearLayout mImeHintView = null;
    private TranslateAnimation mShowAnimation;
    private TranslateAnimation mHideAnimation;

    private boolean mIsShowing = false;

    /**
     * 构造函数
     */
    public ImeView(TvMainActivity activity, FrameLayout parent_view) {
        mActivity = activity;

        // Create hint view
        FrameLayout.LayoutParams layout_params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Inflated without a root and then added with MATCH_PARENT params, so the parent's layout
        // params apply to the hint background.
        FrameLayout bg_view = (FrameLayout) FrameLayout.inflate(activity, R.layout.ime_input_hint,
                null);

        parent_view.addView(bg_view, layout_params);
        mImeHintView = (LinearLayout)bg_view.findViewById(R.id.ime_input_hint);
        // Invisible until the show animation starts, so the panel does not appear before its image
        // is loaded.
        mImeHintView.setVisibility(View.INVISIBLE);

        // Init show/hide animations
        initShowHideAnimation();
    }

    @Override
    public void showView() {
        if (mIsShowing) {
            Log.i(TAG, "showView(): already show");
            return;
        }
        Log.i(TAG, "showView()");
        mIsShowing = true;
        mImeHintView.startAnimation(mShowAnimation);
    }

    @Override
    public void hideView() {
        if (!mIsShowing) {
            Log.i(TAG, "hideView(): already hide");
            return;
        }
        Log.i(TAG, "hideView()");
        // The flag changes at once, while the panel stays visible until the hide animation ends.
        mIsShowing = false;
        mImeHintView.startAnimation(mHideAnimation);
    }

    @Override
    public boolean isShowing() {
        return mIsShowing;
    }

    private void initShowHideAnimation() {
        // Y moves from 1.0 to 0.0 of the panel's own height: it starts one full height below its
        // final place and slides up.
        mShowAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        mShowAnimation.setDuration(250);
        mShowAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Delay load image resource using loadImage/unloadImage, and
                // must set visible before do this, so use
                // animation listener to set visible.
                FrameLayout hint_image_frame = (FrameLayout)mImeHintView.findViewById(R.id.ime_input_hint_image);
                ImageResourceManager.getInstance().loadImage(hint_image_frame, R.drawable.ime_input_on_phone);

                mImeHintView.setVisibility(View.VISIBLE);
            }
        });

        // Y moves from 0.0 to 1.0 of its own height, sliding the panel down by its full height
        // before it is made invisible.
        mHideAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                0.0f,TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
        mHideAnimation.setDuration(250);
        mHideAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mImeHintView.setVisibility(View.INVISIBLE);
                FrameLayout hint_image_frame = (FrameLayout)mImeHintView.findViewById(R.id.ime_input_hint_image);
                ImageResourceManager.getInstance().unloadImage(hint_image_frame);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

}
