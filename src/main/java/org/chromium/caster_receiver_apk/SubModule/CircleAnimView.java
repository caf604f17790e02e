/*
 * Controls a loading spinner in TvMainActivity with a speed label, sized relative to screen width
 * and optionally centred. Showing loads a frame-animation drawable and starts it; hiding unloads
 * it and clears the label, but hiding is ignored while the video-buffering flag is set, so callers
 * clear that flag first. NetSpeed callbacks write the formatted speed to the label only while
 * buffering, posting the change to the main looper. When the view has no height yet, centring
 * hides the inner frame and retries every 100 ms through a main-thread Runnable.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.seldanix.base.R;
import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.h5runtime.tools.NetSpeed;

import java.text.DecimalFormat;

import org.chromium.caster_receiver_apk.TvMainActivity;

public class CircleAnimView {
    private final static String TAG = "CircleAnimView";

    private  FrameLayout mCircleAnimView = null;
    private  FrameLayout mCircleAnimViewpv = null;
    private TextView mTvspeed = null;
    private TvMainActivity mTvMainActivity = null;
    
    private boolean mIsCircleAnimationVisible = false;
    private boolean mIsVideoBuffering = false;

    
    public CircleAnimView(TvMainActivity activity) {
        mTvMainActivity = activity;
        mCircleAnimView = (FrameLayout) mTvMainActivity.findViewById(R.id.loading_circle);
        mCircleAnimViewpv = (FrameLayout) mTvMainActivity.findViewById(R.id.loading_circle_anim_view);
        mTvspeed = (TextView) mTvMainActivity.findViewById(R.id.loading_circle_percent);
        // Field initialisers, including mMainThreadHandler, have already run here, and the
        // buffering flag is false, so this hide always takes effect.
        hideCircleAnimView();

        // init net speed refresh listener;
        NetSpeed net_speed = NetSpeed.getInstance();
        net_speed.setOnNetSpeedRefreshListener(mOnNetSpeedRefreshListener);

    }

    public void showCircleAnimView(){
        // Took no effect if already show
        Log.i(TAG, "zyl: showCircleAnimView");
        // change_position is false, so the zero coordinates are ignored and the current position
        // is kept.
        showCircleAnimView(0, 0, false, 1);

    }

    public void showCenterCircleAnimView() {
        SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
        if (null == screen_info) {
            Log.w(TAG, "showCenterCircleAnimView(): screen info NOT ready");
            return;
        }

        // The view height and width are 0 before the first layout, which shifts the centre. The
        // view is hidden, and mFixCircleCenterPosition retries every 100 ms until a height is
        // known.
        int y = screen_info.ScreenHeight / 2 - mCircleAnimView.getHeight() / 2;
        // Example: on a 1920x1080 screen with a 150x150 view, x = 960-75 = 885 and y = 540-75 =
        // 465.
        int x = screen_info.ScreenWidth / 2 - mCircleAnimView.getWidth() / 2;
        Log.d(TAG, "wmr:set postion:x= " + x + " y= " + y + "getHeight()/2= " + mCircleAnimView.getHeight() + " getWidth() / 2=" +mCircleAnimView.getWidth()  / 2);
        showCircleAnimView(x, y, true, 1);
        // The show above already marked the spinner visible, so each retry only repositions and
        // then returns early until a real height is measured.
        if (mCircleAnimView.getHeight() == 0) {
            // wait for set position
            mCircleAnimViewpv.setVisibility(View.INVISIBLE);
            mMainThreadHandler.postDelayed(mFixCircleCenterPosition, 100);
        }
    }

    public void showCircleAnimView(
            int x, int y, boolean change_position, int type) {
        // Clears any pending centring retry; showCenterCircleAnimView posts its retry after this
        // call, so the two steps must stay in that order.
        mMainThreadHandler.removeCallbacks(mFixCircleCenterPosition);
        Log.i(TAG, "zyl: showCircleAnimView x=" + x + " y=" + y);
        if (change_position) {
            setViewPosition(mCircleAnimViewpv, x, y);
        }
        // Repositioning has already happened, so a visible spinner can still be moved.
        if (mIsCircleAnimationVisible) {
            // Took no effect if already show
            return;
        }

        // Resize circle
        SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
        // When screen info is missing or not ready nothing is shown and the visible flag stays
        // false, so a later call tries again.
        if (screen_info != null && screen_info.isReady) {
            int default_circle_res_px = 150;
            int circle_res_px = default_circle_res_px;
            int standard_width = 1280;
            float inch_width = screen_info.ScreenWidth / screen_info.DpiScale;
            if (inch_width >= standard_width) {
                // keep original pixbel size of resource
            } else {
            }
            ViewGroup.LayoutParams outter_lp = mCircleAnimViewpv.getLayoutParams();

            {
                // Multiplying before dividing keeps integer precision: a 1920 px wide screen gives
                // 1920*150/1280 = 225 px, a square frame.
                outter_lp.width = screen_info.ScreenWidth * circle_res_px / standard_width;
                outter_lp.height = outter_lp.width;
                mCircleAnimViewpv.setLayoutParams(outter_lp);

                // Resize text view
                float default_text_size_px = 24;
                // Scales 24 px by screen width, then converts to sp: 24*1920/1280 = 36 px, and
                // with SpScale 1.5 that is 24 sp after rounding.
                float text_size_sp = default_text_size_px * screen_info.ScreenWidth / standard_width / screen_info.SpScale;
                text_size_sp = (int)(text_size_sp + 0.5f);//四舍五入
                mTvspeed.setTextSize((int) text_size_sp);

            }

            // Load image resource
            ImageResourceManager.getInstance().loadAnimationImage(
                    mCircleAnimView, R.drawable.new_tab_loading_anim, true);
            // Start frame animation
            ImageView anim_view = (ImageView)mCircleAnimView.getChildAt(0);
            // Requires the first child of the loading frame to be an ImageView whose drawable,
            // after loadAnimationImage, is an AnimationDrawable; otherwise the casts throw.
            AnimationDrawable loading_anim_drawable = (AnimationDrawable)anim_view.getDrawable();
            loading_anim_drawable.start();
            // Re-Layout and Show loading drawable
            mCircleAnimViewpv.setVisibility(View.VISIBLE);
            mIsCircleAnimationVisible = true;

        } else {
            Log.w(TAG, "showCircleAnimView(): screen info NOT ready");
            return;
        }
    }

    public void hideCircleAnimView() {
        Log.i(TAG, "zyl:hideCircleAnimView");
        // While the buffering flag is set the spinner, its drawable and its label are all left in
        // place.
        if (mIsVideoBuffering) return;// Keep showing while video is buffering
        mMainThreadHandler.removeCallbacks(mFixCircleCenterPosition);

        // Resetting the flag lets the next show call reload the drawable and resize.
        mIsCircleAnimationVisible = false;

        // Unload anim drawable
        ImageResourceManager.getInstance().unloadAnimationImage(mCircleAnimView);
        setTextForCircleAnim("");
    }

    public void setVideoBufferingCircleStatus(boolean keep_show_for_video_buffering) {
        mIsVideoBuffering = keep_show_for_video_buffering;
    }

    public boolean isVisible() {
        return mIsCircleAnimationVisible;
    }

    private void setTextForCircleAnim(String text) {
        Log.d(TAG, "wmr:kb/m/s=" + text);
        mTvspeed.setText(text);
    }

    private void setViewPosition(ViewGroup view, int x, int y) {
        ViewGroup.MarginLayoutParams viewlp = (ViewGroup.MarginLayoutParams) (view.getLayoutParams());
        viewlp.setMargins(x, y, 0, 0);
        view.setLayoutParams(viewlp);
    }


    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private NetSpeed.OnNetSpeedRefreshListener mOnNetSpeedRefreshListener = new NetSpeed.OnNetSpeedRefreshListener() {
        @Override
        public void OnNetSpeedRefresh(final float speed) {
            // Example: 512 formats as "512K/s"; 2048 is divided by 1024 and formats as "2.0M/s".
            DecimalFormat df_M = new DecimalFormat("###0.0");
            DecimalFormat df_K = new DecimalFormat("###0");

            String net_speed_string;
            if (speed < 1024) {
                net_speed_string = df_K.format(speed) + "K/s";
            } else {
                net_speed_string = df_M.format(speed / 1024) + "M/s";
            }

            // The flag is checked again inside the posted Runnable because buffering may end
            // before the main looper runs it.
            if (mIsVideoBuffering) {
                final String speed_text = net_speed_string;
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsVideoBuffering){
                            setTextForCircleAnim(speed_text);
                        }                        
                    }
                });
            }
        }
    };
    private Runnable mFixCircleCenterPosition = new Runnable() {
        @Override
        public void run() {
            // Restores the inner frame hidden while waiting for layout, then re-runs the centring,
            // which schedules another retry if the height is still 0.
            mCircleAnimViewpv.setVisibility(View.VISIBLE);
            showCenterCircleAnimView();
        }
    };
}
