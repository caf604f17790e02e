/*
 * Tracks the pointer's position and visibility and turns pointer actions into touch input.
 * Positions are stored as the icon's top-left, which is the pointer minus a hot-spot offset, and
 * getPointerX/Y read them back as pointer coordinates. Drawing goes through a
 * cursor_control_thread handler, throttled to LIMITED_FPS. Visibility combines the showing,
 * scroll-hint and fullscreen-video flags before it reaches the shared CursorView. Clicks and drags
 * go to TouchDispatcher at the pointer, and a click also plays a scale-and-fade wave on the mouse
 * layer container.
 */
package com.seldanix.h5runtime.input_module;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.h5runtime.ModuleHub;
import com.seldanix.h5runtime.RuntimeProxy;
import com.seldanix.h5runtime.resource.R;

import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;
import org.chromium.ui.gfx.DeviceDisplayInfo;

public class MousePointerView {
	static final int LIMITED_FPS = 30;

	private static final String TAG = "MousePointerView";

	private ModuleHub mModuleHub;

	private Context mContext;
	/**
	 * Hot-spot offset from the icon's top-left, not always half the icon: moveTo sets it to 27% or
	 * 73% of the icon size.
	 */
	int mIconHalfWidth;
	int mIconHalfHeight;
	boolean mIconSizeInited = false;
	boolean mMouseShowing = false;
	boolean mScrollHintShowing = false;
	boolean mInFullscreenVideo = false;
	int mScreenWidth = 0;
	int mScreenHeight = 0;
	/**
	 * The constructor replaces these defaults with the screen centre.
	 */
	int mCursorTop = 360;
	int mCursorLeft = 640;
	private HandlerThread mCursorControlThread;
	private Handler mCursorControlThreadHandler = null;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object.
	 */
	private Handler mMainThreadHandler = new Handler();
	/**
	 * Set while a draw is queued, so a burst of moveTo calls collapses into one draw that reads
	 * the latest position.
	 */
	private boolean mHasPendingDrawTask = false;
	private long mLastDrawingTime = 0;
	int lastX,lastY;
	private CursorView mCursorView = null;
	
	private AnimationSet mTouchPointAnimation;
	private ImageView mTouchWaveView;
	
	public MousePointerView(Context ctx, ModuleHub hub) {

		// ctx must be an Activity; the cast here and later in other code depends on it.
		DeviceDisplayInfo device_display_info = DeviceDisplayInfo.create((Activity)ctx);
		mScreenWidth = device_display_info.getDisplayWidth();
		mScreenHeight = device_display_info.getDisplayHeight();

		mCursorTop = mScreenHeight / 2;
		mCursorLeft = mScreenWidth / 2;
		
		mContext = ctx;
		mModuleHub = hub;
		mCursorControlThread = new HandlerThread("cursor_control_thread");
		mCursorControlThread.start();
		mCursorControlThreadHandler = new Handler(mCursorControlThread.getLooper());
		
		// InitTouchPointAnimation needs RuntimeProxy already registered in the hub.
		InitTouchPointAnimation();
		
		turnCursorServiceOn();
	}
	
	public void showing() {
		mMouseShowing = true;
		onShowingFlagsChange();
	}
	
	public void hiding() {
		mMouseShowing = false;
		onShowingFlagsChange();
	}
	
	public void moveTo(int x, int y) {
			
		// y is clamped to [10, height-10], while x is left as given. Example: on a 720-high screen
		// y=715 becomes 710.
		if (y >= mScreenHeight - 10 || y <= 10) {
			Log.d(TAG, "wmr'td:y="+y);
			if (y >= mScreenHeight - 10) {
				y = mScreenHeight - 10;
			}
			
			if (y <= 10){
				y = 10;
			} 
		}

		CursorView cursor_view = cursorView();
		if (cursor_view == null) {
			return;
		}

		if (!mIconSizeInited) {
			mIconHalfWidth = cursor_view.getCursorWidth() / 2;
			mIconHalfHeight = cursor_view.getCursorHeight() / 2;
			// A zero size means the cursor has not been measured yet. The move is dropped and the
			// check repeats on the next call.
			if (mIconHalfWidth == 0 || mIconHalfHeight == 0) {
				Log.w(TAG, "moveTo(): ICON size is zero...");
				return;
			}
			mIconSizeInited = true;
		}
		
		final int old_top = mCursorTop;
		// Near the bottom edge, or near the right edge (that test compares y against the icon
		// width), the hot spot moves to 73%. Example: a 40x40 icon on 1280x720 uses the 73% offset
		// when y >= 694, so x=100 gives mCursorLeft 100-29=71; elsewhere it is 100-10=90.
		if (y >= mScreenHeight - 2*cursor_view.getCursorHeight()/3 ||
			(x >= mScreenWidth - 2*cursor_view.getCursorWidth()/3 &&
				y >= 2*cursor_view.getCursorWidth()/3)) {
			mIconHalfWidth = (int) (cursor_view.getCursorWidth() * 0.73);
			mIconHalfHeight = (int) (cursor_view.getCursorHeight() * 0.73);
		} else {
			mIconHalfWidth = (int) (cursor_view.getCursorWidth() * 0.27);
			mIconHalfHeight = (int) (cursor_view.getCursorHeight() * 0.27);
		}

		mCursorLeft = x - mIconHalfWidth;
		mCursorTop = y - mIconHalfHeight;
		final int new_top = mCursorTop;
		Log.d(TAG, " move to x=" + mCursorLeft + " y=" + mCursorTop+" time="+System.currentTimeMillis());
		
		if (!mHasPendingDrawTask) {
			mHasPendingDrawTask = true;
			
			// 1000/30 gives a 33 ms frame. If the last draw was 10 ms ago, the draw is delayed 23
			// ms; after 33 ms or more it runs at once.
			long gap_time = System.currentTimeMillis() - mLastDrawingTime;
			long delayed_draw = 0;
			if (gap_time < 1000/LIMITED_FPS) {
				delayed_draw = 1000/LIMITED_FPS - gap_time;
			}
			
			mCursorControlThreadHandler.postDelayed(mDrawMouse, delayed_draw);
		}
		
		if (old_top != new_top) {
			mMainThreadHandler.post(new Runnable() {
				public void run() {

				}
			});
		}
	}

	/**
	 * mCursorLeft + mIconHalfWidth gives back the x that moveTo received, because both use the
	 * same offset.
	 */
	public int getPointerX() {
		Log.d(TAG, "mCursorLeft + mIconHalfWidth= "+mCursorLeft+" + "+mIconHalfWidth);
		return mCursorLeft + mIconHalfWidth;
	}
	
	public int getPointerY() {
		Log.d(TAG, "mCursorTop + mIconHalfHeight= "+mCursorTop+" + "+mIconHalfHeight);
		return mCursorTop + mIconHalfHeight;
	}
	
	public void onClick() {
		startTouchPointAnimation(getPointerX(), getPointerY());
		mModuleHub.quickGet(TouchDispatcher.class).tapOnPosition(getPointerX(), getPointerY());
	}
	
	public void startTouchPointAnimation(int x, int y) {
		// The wave view is 100 dp square and placed directly with layout(), centred on (x, y).
		int animation_view_h = (int) (100 * SystemInfo.getScreenInfo().DpiScale);
		int animation_view_w = animation_view_h;
		mTouchWaveView.layout(x-animation_view_w/2, y-animation_view_h/2, x+animation_view_w/2, y+animation_view_h/2);
		mTouchWaveView.startAnimation(mTouchPointAnimation);
	}

	public void dismissTouchPointAnimation() {
		mTouchWaveView.clearAnimation();
		mTouchWaveView.setVisibility(View.INVISIBLE);
	}
	
	public void onScrollHintShow() {
	}
	
	public void onScrollHintHide() {
	}
	
	public void onEnterFullScreenVideo() {
		mInFullscreenVideo = true;
		onShowingFlagsChange();
	}
	
	public void onExitFullScreenVideo() {
		mInFullscreenVideo = false;
		onShowingFlagsChange();
	}
	
	public boolean isShowing() {
		return mMouseShowing;
	}
	
	/**
	 * At most one CursorView is created per instance, and other methods reach it through the
	 * static CursorView.get().
	 */
	public void turnCursorServiceOn() {

		if (mCursorView != null) {
			Log.i(TAG, "Already connected to service");
		} else {
			// Connect the CursorService to mouse
			mCursorView = new CursorView(mContext);
			mCursorView.onCreate();
		}
	}
	
	public void turnCursorServiceOff() {

		if (mCursorView == null) {
			Log.i(TAG, "No connected to any service");
		} else {
			Log.i(TAG, "turnCursorServiceOff(): Stop Mouse service");
			mCursorView.onDestroy();
			mCursorView = null;
		}
	}

	private void onShowingFlagsChange() {
		// The cursor is visible only when the mouse is showing, no scroll hint is shown and no
		// fullscreen video is playing. The change is posted to the cursor thread so it stays
		// ordered with queued draws.
		final boolean visible = mMouseShowing && !mScrollHintShowing && !mInFullscreenVideo;
		
		mCursorControlThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (cursorView() != null) {
					cursorView().ShowCursor(visible);
				}
			}
		});
	}
	
	private CursorView cursorView() {
		return CursorView.get();
	}


	/**
	 * The flag is cleared before drawing, so a moveTo during Update queues another draw.
	 * autoenable false means drawing never reveals a hidden cursor.
	 */
	private Runnable mDrawMouse = new Runnable() {
		@Override
		public void run() {
			mHasPendingDrawTask = false;
			if (cursorView() != null) {
				cursorView().Update(getPointerX(), getPointerY(), false);
			}

			mLastDrawingTime = System.currentTimeMillis();
		}
	};

	/**
	 * v_percent scales the shell width and h_percent its height, offset by the shell's top-left.
	 * Example: a 1280x720 shell at (0,0) with 0.5 and 0.25 taps at (640, 180).
	 */
	public void clickOnPosition(double v_percent, double h_percent) {
		Shell active_shell = this.mModuleHub.quickGet(ShellManager.class).getActiveShell();
		int y = (int)(active_shell.getHeight()*h_percent)+active_shell.getTop();
		int x = (int)(active_shell.getWidth()*v_percent)+active_shell.getLeft();
		mModuleHub.quickGet(TouchDispatcher.class).tapOnPosition(x, y);
	}

	/**
	 * The drag starts at the current pointer; onDrag moves it and onDragEnd releases it at the
	 * pointer.
	 */
	public void onDragStart() {
		mModuleHub.quickGet(TouchDispatcher.class).dragOnPosition(getPointerX(), getPointerY(), true);
	}

	public void onDragEnd() {
		mModuleHub.quickGet(TouchDispatcher.class).dragOnPosition(getPointerX(), getPointerY(), false);
	}
	
	public void onDrag() {
		mModuleHub.quickGet(TouchDispatcher.class).dragMove(getPointerX(), getPointerY());
	}
	
	private void InitTouchPointAnimation() {

		float dpi_scale = SystemInfo.getScreenInfo().DpiScale;

		// Grows from 20% to full size around its centre while fading out over the same 400 ms.
		// AnimationSet(true) makes both share one interpolator.
		ScaleAnimation scale_animate = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scale_animate.setDuration(400);
		
		AlphaAnimation alpha_animation = new AlphaAnimation(1.0f, 0.0f);
		alpha_animation.setDuration(400);
		
		RuntimeProxy runtime_proxy = mModuleHub.quickGet(RuntimeProxy.class);
		FrameLayout over_layer = runtime_proxy.getMouseLayerContainer();
		mTouchWaveView = new ImageView(mContext);
		mTouchWaveView.setScaleType(ImageView.ScaleType.FIT_XY);
		mTouchWaveView.setImageResource(R.drawable.click_wave);
		over_layer.addView(mTouchWaveView, new FrameLayout.LayoutParams((int)(100 * dpi_scale), (int)(100 * dpi_scale)));
		// The view starts invisible, and the listener shows it only while the animation runs.
		mTouchWaveView.setVisibility(View.INVISIBLE);
		
		mTouchPointAnimation = new AnimationSet(true);
		mTouchPointAnimation.addAnimation(scale_animate);  
		mTouchPointAnimation.addAnimation(alpha_animation);  
		mTouchPointAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mTouchWaveView.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				mTouchWaveView.setVisibility(View.INVISIBLE);
			}
		});
	}
}
