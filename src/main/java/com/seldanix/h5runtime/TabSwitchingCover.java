/*
 * Covers the screen with a snapshot bitmap while tabs switch, locking keys until the new shell has
 * drawn. After onSetWindowToNewShell, the compositor's buffer swaps are counted, and the third
 * schedules the close 100 ms later. A 2-second close is scheduled up front in case the swaps never
 * come. If a launching cover is already running, nothing is shown and the callback runs at once.
 */
package com.seldanix.h5runtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.seldanix.process_utils.ImageResourceManager;

import com.seldanix.h5runtime.input_module.H5KeyDispatcher;

import org.chromium.content.browser.ContentViewRenderView;
import org.chromium.content_shell.ShellManager;

public class TabSwitchingCover {
	private static final String TAG="TabSwitchingCover";

	private Context mActivity=null;
	private ModuleHub mModuleHub=null;
	private FrameLayout mCoverView=null;// 整个遮罩容器
	private FrameLayout mPageCopy=null;// 用于显示上次界面Copy
	/**
	 * -1 means not counting; onSetWindowToNewShell starts it at 0.
	 */
	private int mFrameSwappedCount=-1;

	Handler mMainThreadHandler=new Handler(Looper.getMainLooper());
	private ContentViewRenderView.SwapListener mWindowCompositingListener=new ContentViewRenderView.SwapListener() {
		@Override
		public void onSwapBuffersCompleted() {
			if(mFrameSwappedCount>=0) {
				mFrameSwappedCount++;
				Log.i(TAG,"onCompositingDidCommit(): mCompositingCount="+mFrameSwappedCount+" time="
					+SystemClock.elapsedRealtime());

				// 当确认合成器已经完成了3次合成任务时，可以解除遮罩
				if(mFrameSwappedCount>=3) {
					// Replaces the pending 2-second fallback with the shorter close.
					mMainThreadHandler.removeCallbacks(mCloseCoverTask);
					mMainThreadHandler.postDelayed(mCloseCoverTask,100);
					mFrameSwappedCount=-1;
				}
			}
		}

		@Override
		public void onSetWindowToNewShell() {
			mFrameSwappedCount=0;
		}
	};

	/**
	 * A single shared runnable so removeCallbacks can cancel whichever close is pending.
	 */
	private Runnable mCloseCoverTask=new Runnable() {
		@Override
		public void run() {
			closeCoverInternal();
		}
	};

	//=================================================================
	// 各种初始化
	//=================================================================
	public TabSwitchingCover(Context ctx,ViewGroup main_view,ModuleHub hub) {			
		mActivity=ctx;
		mModuleHub=hub;
		mCoverView=(FrameLayout)main_view.findViewById(com.seldanix.h5runtime.resource.R.id.tab_switching_cover);
		mPageCopy=(FrameLayout)main_view.findViewById(com.seldanix.h5runtime.resource.R.id.tab_page_copy_cover);

	}

	public void startCover(Bitmap cover_bitmap,final Runnable cover_started_callback) {
		if(mModuleHub.quickGet(TabLaunchingCover.class).isRunning()) {
			// Runs synchronously here, while the other branch posts it.
			cover_started_callback.run();
		} else {
			startWithBitmap(cover_bitmap);
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					cover_started_callback.run();
				}
			});
		}
	}

	/**
	 * 使用给定图片显示切换页面的遮罩
	 * 
	 * @param bitmap
	 *            遮罩显示的图片
	 */
	private void startWithBitmap(Bitmap bitmap) {
		// A null bitmap shows nothing, yet startCover still posts the callback.
		if(bitmap==null) {
			Log.e(TAG,"startWithBitmap(): Parameter error, Bitmap is null");
			return;
		}

		// 设置遮罩层背景图片
		resetCoverImage(bitmap);

		mCoverView.setVisibility(View.VISIBLE);
		// 启动时锁住按键
		mModuleHub.quickGet(H5KeyDispatcher.class).lockKeyboard(true);
		// 事先安排关闭Cover动作
		mMainThreadHandler.removeCallbacks(mCloseCoverTask);
		// Fallback close if the compositor never reports three swaps.
		mMainThreadHandler.postDelayed(mCloseCoverTask,2000);
		// 注册合成器事件监听
		mModuleHub.quickGet(ShellManager.class).getContentViewRenderView()
				.registerSwapListener(mWindowCompositingListener);
	}

	private void resetCoverImage(Bitmap bitmap) {
		ImageResourceManager.getInstance().unloadImage(mPageCopy);
		ImageResourceManager.getInstance().loadImageFromBitmap(mPageCopy,bitmap);
	}

	private void closeCoverInternal() {
		// 回收残留结果
		ImageResourceManager.getInstance().unloadImage(mPageCopy);
		// 隐藏遮罩层视图
		mCoverView.setVisibility(View.GONE);
		// 关闭加载解锁按键
		mModuleHub.quickGet(H5KeyDispatcher.class).lockKeyboard(false);
		// 释放状态量
		mFrameSwappedCount=-1;
		// 注销合成器事件监听器
		mModuleHub.quickGet(ShellManager.class).getContentViewRenderView().unregisterSwapListener(
			mWindowCompositingListener);
	}
}
