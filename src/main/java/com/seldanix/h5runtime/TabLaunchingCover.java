/*
 * Shows a full-screen loading cover while a new tab loads. startCover reads the tab's JSON
 * settings, captures the current shell's screenshot and fetches a background image. When the image
 * arrives, the cover becomes visible with the tab name, a progress animation and network speed
 * text, and keys are locked. The started callback is posted once both the screenshot and the image
 * are done. The cover closes on DOM load (500 ms later, unless frozen or replaced), on
 * onPageLoadDone, or on a cancelable back press. Each close logs the elapsed time and result,
 * unlocks keys and invalidates pending image loads.
 */
package com.seldanix.h5runtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.SystemInfo;
import cn.seldanix.process_utils.WebImageCacheLoader;

import com.seldanix.h5runtime.input_module.H5KeyDispatcher;
import com.seldanix.h5runtime.tools.NetSpeed;
import com.seldanix.h5runtime.tools.SmoothProgress;

import java.text.DecimalFormat;

import org.chromium.content.browser.ContentReadbackHandler;
import org.chromium.content_shell.ShellManager;
import org.json.JSONException;
import org.json.JSONObject;

public class TabLaunchingCover {
	//////////////////////关联对象//////////////////////
	private static final String TAG="TabLaunchingCover";
	private Context mContext=null;
	private ModuleHub mModuleHub=null;
	private FrameLayout mCoverView=null;//整个遮罩容器
	private LinearLayout mCoverViewOutter=null;
	private TextView mCoverNewTabNameView=null;
	private TextView mCoverPercentView=null;
	private SmoothProgress mSmoothProgress=null;
	private FrameLayout mPageCopyView=null;
	/**
	 * Tab being covered; non-null from startCover until closeCoverInternal, so it doubles as the
	 * running flag.
	 */
	private PageTab mPageTabWaitFor=null;

	/////////////////////数据存储///////////////////////
	private boolean mPageDOMContentLoaded=false;// 页面DOM内容已加载完成
	private boolean mIsCoverFroze=false;// 是否是冻结状态（默认为false）
	/**
	 * Reset to true by every startCover; setNotCancelable clears it so processBackKey stops
	 * intercepting back.
	 */
	private boolean mIsCancelable=true;
	private int mCurrentLoadProgress=0;// 当前加载进度
	private String mDisplayName;

	private String mSpeedText="0K/s";
	private int mGetBackgroundUrlToken=1;// 下载切换背景图请求Token,防止在短时间内多次调用时因全局共享mSwitchingBackgroundUrl变量引发的数据紊乱
	/**
	 * Held until both the screenshot and the image are ready, then nulled when posted or on close,
	 * so it runs at most once per cover.
	 */
	private Runnable mCoverStartedCallback=null;
	private boolean mIsBackgroundImageReady=false;
	private boolean mIsShellScreenShotReady=false;
	/**
	 * Elapsed realtime at startCover; closeCoverInternal subtracts it to log how long the cover
	 * stayed up.
	 */
	private long mCoverStartTimeStamp=-1;
	/**
	 * Fallback image used when the tab gives no loading_background_url or its image fails to load;
	 * setTabSwitchingImage replaces it.
	 */
	private String mSwitchingBackgroundUrl="http://image.vendor.example/background/1.jpg";

	/////////////////////响应对象//////////////////////
	Handler mMainThreadHandler=new Handler(Looper.getMainLooper());
	/**
	 * Added in startWithBitmap and removed in closeCoverInternal, so it only fires while the cover
	 * is shown.
	 */
	WebContentObserverWrap mDOMContentLoadedListener=new WebContentObserverWrap(){
		public void documentLoadedInFrame(long frameId) {
			// DOM loads of tab-root URLs are ignored, leaving that cover to close via
			// onPageLoadDone or the back key.
			if(SystemJsDelegate.isTabRoot(mPageTabWaitFor.getUrl())){
				return;
			}

			mPageDOMContentLoaded=true;

			// 关闭默认加载动画时没有进度条
			if(mSmoothProgress!=null) {
				mSmoothProgress.setMaxProgress(1.0);
				// A frozen cover runs to full at the higher rate, but closeCoverAuto will not
				// close it; only onPageLoadDone or back does.
				if(!mIsCoverFroze)
					mSmoothProgress.speedUpToMax(0.6);
				else{
					mSmoothProgress.speedUpToMax(5.0);
				}
			}

			closeCoverAuto();
		};
	};

	private SmoothProgress.StepCallback mStepCallback=new SmoothProgress.StepCallback() {// 滚动条回调
		@Override
		public void advance(double new_progress) {
			// The fraction is truncated, e.g. 0.987 gives 98, and a full 1.0 is shown as 99.
			int text_progress=(int)(100*new_progress);

			// 最多只显示99%
			if(text_progress==100)
				text_progress=99;

			// Exact equality: only a step that truncates to 30 triggers the slowdown; a jump from
			// 29 straight to 31 would skip it.
			if(text_progress==30&&!mPageDOMContentLoaded){
				mSmoothProgress.setMaxProgress(1.0);
				mSmoothProgress.slowDownToMax(15.0);
			}
		}
	};

	public NetSpeed.OnNetSpeedRefreshListener mNetSpeedListener=new NetSpeed.OnNetSpeedRefreshListener() {
		@Override
		public void OnNetSpeedRefresh(final float speed) { ///////实时获取网速回调
			// The speed callback may arrive off the main thread, so the text and view update are
			// posted to the main looper.
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					DecimalFormat df_M=new DecimalFormat("###0.0");
					DecimalFormat df_K=new DecimalFormat("###0");

					// Speeds are treated as K units: e.g. 512.7 formats as "513Kb/s" and 2048 as
					// "2.0Mb/s".
					if(speed<1024)
						mSpeedText=df_K.format(speed)+"Kb/s";
					else
						mSpeedText=df_M.format(speed/1024)+"Mb/s";

					// 当加载条显示的时候，实时更新加载条信息
					if(mPageTabWaitFor!=null) {
						mCoverPercentView.setText(mSpeedText);
					}
				}
			});
		}
	};
	//=============================================================================
	// Construction
	//=============================================================================
	public TabLaunchingCover(Context ctx,ViewGroup main_view,ModuleHub hub) {
		mContext=ctx;
		mModuleHub=hub;
		mCoverView=(FrameLayout)main_view.findViewById(com.seldanix.h5runtime.resource.R.id.tab_launching_cover);
		mPageCopyView=(FrameLayout)main_view.findViewById(com.seldanix.h5runtime.resource.R.id.tab_launching_background_image);
		mCoverViewOutter=(LinearLayout)main_view.findViewById(com.seldanix.h5runtime.resource.R.id.tab_launching_cover_outter);
		mCoverNewTabNameView=(TextView)main_view.findViewById(com.seldanix.h5runtime.resource.R.id.tab_launching_cover_name);
		mCoverPercentView=(TextView)main_view.findViewById(com.seldanix.h5runtime.resource.R.id.tab_launching_cover_step_info);

		// Needs the views found above, since it resizes the info bar and text.
		initViewMetric();
	}

	//=============================================================================
	// Method
	//=============================================================================
	/**
	 * 当切换Tab遮罩无背景时，设置使用的背景图
	 */
	public void setTabSwitchingImage(String url) {
		// A null URL keeps the current fallback; relative URLs are resolved against the home page
		// directory.
		if(url!=null)
			mSwitchingBackgroundUrl=formatBackgroundUrl(url);
	}

	public void startCover(PageTab page_tab_wait_for,final Runnable cover_started_callback) {
		mIsCancelable=true;
		mCoverStartTimeStamp=SystemClock.elapsedRealtime();

		String display_name=null;
		String background_url=mSwitchingBackgroundUrl;

		try {
			// If the settings fail to parse, the name stays null and the fallback image URL is
			// used.
			JSONObject setting_obj=new JSONObject(page_tab_wait_for.getSettings());
			// 取得新Tab中传递的额外参数
			if(setting_obj.has("loading_display_name"))
				display_name=setting_obj.getString("loading_display_name");
			// 取得新Tab中传递的额外参数
			if(setting_obj.has("loading_background_url"))
				background_url=formatBackgroundUrl(setting_obj.getString("loading_background_url"));
		}
		catch(JSONException je) {
			Log.e(TAG,"startWithBitmap(): JSON error",je);
		}

		// 如果没有定义显示名称，使用启动URL，系统内应用则不显示
		if(display_name==null) {
			display_name=page_tab_wait_for.getStartUrl();

			// Start URLs containing this host show a blank name instead of the URL.
			if(display_name.indexOf("vendor.example")>=0)
				display_name="   ";
		}
		mDisplayName=display_name;

		// 初始化状态量
		mPageTabWaitFor=page_tab_wait_for;
		mPageDOMContentLoaded=false;
		mIsBackgroundImageReady=false;
		mIsShellScreenShotReady=false;
		mCoverStartedCallback=cover_started_callback;

		// 截取当前Shell的屏幕信息
		mModuleHub.quickGet(ShellManager.class).takeScreenshot(new ContentReadbackHandler.GetBitmapCallback() {
			@Override
			public void onFinishGetBitmap(Bitmap bitmap) {
				if(bitmap!=null) {
					PageTab page_tab=(PageTab)mModuleHub.quickGet(ShellManager.class).getActiveShell().getExData();
					page_tab.setScreenShot(bitmap);
				}
				mIsShellScreenShotReady=true;
				tryNotifyCoverStarted();
			}
		});

		// 获取启动画面图片
		mGetBackgroundUrlToken++;
		final int background_url_token=mGetBackgroundUrlToken;
		WebImageCacheLoader.getInstance(mContext).LoadImage(background_url,new WebImageCacheLoader.OnLoadCallback() {

			@Override
			public void onLoad(String image_url,Bitmap bitmap) {
				onWebImageLoaded(image_url,bitmap,background_url_token);
			}
		});
	}

	public boolean processBackKey(KeyEvent event) {
		boolean intercept=false;

		// Both down and up of back are consumed while a cancelable cover runs; only the up event
		// goes home and cancels.
		if(mPageTabWaitFor!=null&&event.getKeyCode()==KeyEvent.KEYCODE_BACK&&mIsCancelable) {
			// 按键抬起时返回首页并取消遮罩
			if(event.getAction()==KeyEvent.ACTION_UP) {
				mModuleHub.quickGet(BrowserNavigationDelegate.class).navBackToHomePage();
				cancelCover();
			}

			intercept=true;
		}
		return intercept;
	}

	public boolean isRunning() {
		// True as soon as startCover runs, even before the background image has made the cover
		// visible.
		return mPageTabWaitFor!=null;
	}

	public void froze() {
		// startWithBitmap resets this to false, so freezing only holds if called after the image
		// has been shown.
		mIsCoverFroze=true;
	}

	public void onPageLoadDone() {
		// Closes regardless of the frozen state and logs "success".
		mMainThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				closeCoverInternal(false);
			}
		});
	}

	public void setNotCancelable() {
		// Lasts only until the next startCover.
		mIsCancelable=false;
	}

	/**
	 * 使用给定背景图显示加载页面的遮罩
	 * 
	 * @param bitmap
	 *            遮罩背景图
	 */
	private void startWithBitmap(Bitmap bitmap) {

		// With no bitmap the cover stays hidden, no listeners are registered and keys stay
		// unlocked, though the caller still marks the image ready.
		if(bitmap==null) {
			Log.e(TAG,"startWithBitmap(): Parameter error, Bitmap or PageTab is null");
			return;
		}

		mIsCoverFroze=false;

		// 注册网速监听
		NetSpeed.getInstance().setOnNetSpeedRefreshListener(mNetSpeedListener);
		// 显示新Tab名称
		mCoverNewTabNameView.setText(mDisplayName);
		// 设置切换页面时的背景图片
		resetCoverImage(bitmap);
		// 显示遮罩
		mCoverView.setVisibility(View.VISIBLE);

		boolean close_default_loading_animation=false;

		try {
			JSONObject setting_obj=new JSONObject(mPageTabWaitFor.getSettings());
			// getBoolean throws when no_default_anim is missing, so the default animation runs
			// unless the flag is present and true.
			close_default_loading_animation=setting_obj.getBoolean("no_default_anim");
		}
		catch(JSONException je) {}

		// 启动加载进度条
		if(!close_default_loading_animation)
			restartLoadingAnimation();
		else
			mCoverPercentView.setText("");

		// 注册页面加载进度事件监听
		mPageTabWaitFor.addObserver(mDOMContentLoadedListener);
		// 启动时锁住按键
		mModuleHub.quickGet(H5KeyDispatcher.class).lockKeyboard(true);
	}

	private void resetCoverImage(Bitmap bitmap) {
		// Clears the previous image from the view before loading the new bitmap.
		ImageResourceManager.getInstance().unloadImageWithoutRecycle(mPageCopyView);
		ImageResourceManager.getInstance().loadImageFromBitmap(mPageCopyView,bitmap);
	}

	/**
	 * 取消加载遮罩
	 */
	private void cancelCover() {
		// Logged with result "cancel".
		closeCoverInternal(true);
	}

	private void closeCover() {
		// Unlike closeCoverAuto, closes after 500 ms with no frozen or same-tab check.
		mMainThreadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				closeCoverInternal(false);
			}
		},500);
	}

	private void closeCoverAuto() {
		// Captured so a close scheduled for one cover cannot close a newer cover started within
		// the 500 ms delay.
		final PageTab page_tab_wait_for=mPageTabWaitFor;
		mMainThreadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!mIsCoverFroze&&page_tab_wait_for==mPageTabWaitFor) {
					closeCoverInternal(false);
				}
			}
		},500);
	}

	private void closeCoverInternal(boolean be_cancel) {
		// A no-op when no cover runs, so repeated or late close calls do nothing.
		if(mPageTabWaitFor!=null) {
			String display_name=mDisplayName;
			String result=be_cancel?"cancel":"success";

			if(display_name==null)
				display_name="unknown";

			// 写入日志
			mModuleHub.quickGet(RuntimeProxy.class).onLogNewTabLoading(mPageTabWaitFor.getStartUrl(),display_name,
				SystemClock.elapsedRealtime()-mCoverStartTimeStamp,result);
			// 使未完成的背景图请求失效
			mGetBackgroundUrlToken++;
			// Dropping the callback means a screenshot finishing after close cannot fire it.
			mCoverStartedCallback=null;
			// 注销网速监听
			NetSpeed.getInstance().removeOnNetSpeedRefreshListener(mNetSpeedListener);

			ImageResourceManager.getInstance().unloadImageWithoutRecycle(mPageCopyView);
			mCoverView.setVisibility(View.GONE);

			// Must come before nulling the tab, which is needed to reach the observer list.
			mPageTabWaitFor.removeObserver(mDOMContentLoadedListener);
			mPageTabWaitFor=null;

			if(mSmoothProgress!=null) {
				mSmoothProgress.stop();
				mSmoothProgress=null;
			}
			// 关闭加载解锁按键
			mModuleHub.quickGet(H5KeyDispatcher.class).lockKeyboard(false);
		}
	}

	/**
	 * 启动滚动条进度
	 */
	private void restartLoadingAnimation() {
		// 停止之前的滚动条，否则会产生冲突
		if(mSmoothProgress!=null) {
			mSmoothProgress.stop();
			mSmoothProgress=null;
		}

		// 开始新的加载进度条
		mSmoothProgress=new SmoothProgress();
		// 设置滚动条初始值进度0.3及速率3
		mSmoothProgress.start(mStepCallback,mMainThreadHandler,0.3,3.0);
		// Shows the last known speed until the next speed refresh updates it.
		mCoverPercentView.setText(mSpeedText);
	}

	private void initViewMetric() {
		SystemInfo.ScreenInfo screen_info=SystemInfo.getScreenInfo();
		// 按屏幕宽度缩放信息栏高度（以1280宽为基准）
		ViewGroup.LayoutParams outter_lp=mCoverViewOutter.getLayoutParams();
		// Scaled from a 1280-wide layout: a 1920 px screen gives 1920*160/1280 = 240 px.
		outter_lp.height=screen_info.ScreenWidth*160/1280;
		mCoverViewOutter.setLayoutParams(outter_lp);

		// Converted to sp and rounded: width 1920 with SpScale 1.5 gives 60/1.5 = 40; the info
		// text below gets 39/1.5 = 26.
		mCoverNewTabNameView.setTextSize(
			(int)(screen_info.ScreenWidth*40f/1280/screen_info.SpScale+0.5f));// 新Tab名称字号
		mCoverPercentView.setTextSize(
			(int)(screen_info.ScreenWidth*26f/1280/screen_info.SpScale+0.5f));// 加载信息字号
	}

	private void tryNotifyCoverStarted() {
		if(mIsBackgroundImageReady&&mIsShellScreenShotReady&&mCoverStartedCallback!=null) {
			final Runnable callback=mCoverStartedCallback;

			mCoverStartedCallback=null;
			// Posted rather than run directly, so the caller's code runs after the current
			// callback returns.
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.run();
				}
			});
		}
	}

	private void onWebImageLoaded(String image_url,Bitmap bitmap,final int current_token) {
		// Replies carrying an older token belong to a closed or replaced cover and are ignored.
		if(current_token==mGetBackgroundUrlToken) {
			// 如果背景图加载失败，则改用默认的切换背景图
			if(bitmap==null&&!image_url.equals(mSwitchingBackgroundUrl)) {
				WebImageCacheLoader.getInstance(mContext).LoadImage(mSwitchingBackgroundUrl,
					new WebImageCacheLoader.OnLoadCallback() {

						@Override
						public void onLoad(String image_url,Bitmap bitmap) {
							onWebImageLoaded(image_url,bitmap,current_token);
						}
					});
			} else {
				startWithBitmap(bitmap);
				mIsBackgroundImageReady=true;
				tryNotifyCoverStarted();
			}
		}
	}

	private String formatBackgroundUrl(String origin_background_url) {
		String background_url=origin_background_url;

		// A value without "://" is taken as relative to the home page's directory: home
		// "x/y/home.html" with "bg.jpg" gives "x/y/bg.jpg". A home URL without "/" leaves it
		// unchanged.
		if(background_url!=null&&background_url.indexOf("://")<0) {
			String home_html_url=mModuleHub.quickGet(BrowserNavigationDelegate.class).getHomePageUrl();

			if(home_html_url.lastIndexOf("/")>=0)
				background_url=home_html_url.substring(0,home_html_url.lastIndexOf("/")+1)+background_url;
		}
		return background_url;
	}
}
