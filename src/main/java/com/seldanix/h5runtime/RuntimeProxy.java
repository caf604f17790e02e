/*
 * Acts as a facade for the browser runtime. It keeps a few settings itself: the context, content
 * name, disk cache limit and browser container. Most other calls are forwarded to modules fetched
 * from the ModuleHub by class. Lifecycle, tab and download events are fanned out to every
 * registered RuntimeListener. Call initContext before setBrowserContainer, because the screen
 * measurement reads mContext, and setContentName after initContext, because initContext overwrites
 * the name.
 */
package com.seldanix.h5runtime;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.h5runtime.input_module.H5KeyDispatcher;
import com.seldanix.h5runtime.input_module.RuntimeMouse;

import java.util.ArrayList;

import org.chromium.base.CommandLine;
import org.chromium.content.browser.ContentReadbackHandler;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content_shell.ShellManager;

public class RuntimeProxy {
	private static String TAG = "RuntimeProxy";

	private Context mContext = null;

	private ModuleHub mModuleHub = null;
	private String mContentName = null;
	/**
	 * Listeners are notified in the order they were added. The same listener can be added twice
	 * and is then called twice, and remove drops only its first occurrence.
	 */
	private ArrayList<RuntimeListener> mListeners = new ArrayList<RuntimeListener>();
	private FrameLayout mBrowserContainer = null; /* browser visible container */
	private FrameLayout mMouseLayer = null; /* mouse visible container */

	//The max size that the disk cache of browser can use
	private int mMaxDiskCacheSize = 0 ;

	/**
	 * The hub is the source of every module this proxy forwards to, so the modules must be
	 * registered there before the forwarding methods are used.
	 */
	public RuntimeProxy(ModuleHub hub) {
		mModuleHub = hub;
	}

	public void setMaxDiskCacheSize(int new_max_size){
		mMaxDiskCacheSize = new_max_size;
	}

	public void appendSwitch(String switchString) {
		// This writes to the process-wide Chromium CommandLine singleton, so the switch is visible
		// to everything in the process that reads it.
		CommandLine.getInstance().appendSwitch(switchString);
	}

	public void appendSwitchWithValue(String switchString, String value) {
		CommandLine.getInstance().appendSwitchWithValue(switchString, value);
	}

	public void setBrowserContainer(FrameLayout container) {
		mBrowserContainer = container;
		if(mBrowserContainer != null) {
			// mContext is still null here unless initContext ran before this call.
			SystemInfo.measureScreen(mContext, mBrowserContainer);
		}
	}

	public void setHomepageUrl(String url) {
		mModuleHub.quickGet(HomepageLocation.class).setLocation(url);
	}

	public void setContentName(String content_name) {
		mContentName = content_name;
	}

	//设置主页面失败后重试的参数，时间间隔和次数
	public void resetHomepageRetry(int delay_ms, int times) {
		// Zero or negative values are logged and ignored, leaving the existing retry settings
		// unchanged; for example (500, 0) is rejected.
		if (delay_ms <= 0 || times <= 0) {
			Log.e(TAG,
					"resetHomepageRetry(): Parameter ERROR, delay million second or times is zero...");
			return;
		}
		mModuleHub.quickGet(RuntimeMain.class).resetHomepageRetry(delay_ms,
				times);
	}

	public void addJavascriptInterface(Object o, String name) {
		addJavascriptInterface(o, name, true);
	}

	public void addJavascriptInterface(Object o, String name,
			boolean need_annotation) {
		// This chooses between the two ContentViewProxy registration calls; the two-argument
		// overload always passes true.
		if (need_annotation) {
			mModuleHub.quickGet(ContentViewProxy.class).addJavascriptInterface(
					o, name);
		} else {
			mModuleHub.quickGet(ContentViewProxy.class)
					.addJavascriptInterfaceNoAnnotation(o, name);
		}
	}

	public void simulateKeyEvent(KeyEvent e) {
		mModuleHub.quickGet(H5KeyDispatcher.class).simulateKeyEvent(e);
	}

	public void evaluateJavaScript(String js_exec_lines) {
		// Only null is rejected; an empty string is passed through to ContentViewProxy.
		if (js_exec_lines == null) {
			Log.e(TAG, "evaluateJavaScript(): ERROR, empty command line");
			return;
		}
		mModuleHub.quickGet(ContentViewProxy.class).evaluateJavaScript(
				js_exec_lines);
	}

	/* 执行指定Tab页面脚本 */
	public void evalJavascriptOfTab(String tab_name,String js_cmd){
		// If either argument is null, nothing is run; the log message reuses the
		// evaluateJavaScript wording.
		if (tab_name == null || js_cmd == null) {
			Log.e(TAG, "evaluateJavaScript(): ERROR, empty command line");
			return;
		}
		mModuleHub.quickGet(PageTabsManager.class).evalJavascriptOfTab(tab_name, js_cmd);
	}

	public BrowserNavigationDelegate getNavigation() {
		return mModuleHub.quickGet(BrowserNavigationDelegate.class);
	}

	public PageTab getActiveTab() {
		return mModuleHub.quickGet(PageTabsManager.class).getActivePageTab();
	}
	public PageTab getTab(String tab_name) {
		return mModuleHub.quickGet(PageTabsManager.class).getPageTab(tab_name);
	}

	public ContentViewProxy getContentViewProxy() {
		return mModuleHub.quickGet(ContentViewProxy.class);
	}

	public ShellManager getShellManager() {
		return mModuleHub.quickGet(ShellManager.class);
	}

	public RuntimeJavascriptBridge getRuntimeJsBridge() {
		return mModuleHub.quickGet(RuntimeJavascriptBridge.class);
	}

	public FrameLayout getMidLayer() {

		// Returns null instead of throwing when no container has been set, and also when the
		// layout has no view with this id.
		return mBrowserContainer == null ? null :

		(FrameLayout) mBrowserContainer
				.findViewById(com.seldanix.h5runtime.resource.R.id.browser_mid_layer);
	}

	public void addListener(RuntimeListener listener) {
		mListeners.add(listener);
	}
	public void removeListener(RuntimeListener listener) {
		mListeners.remove(listener);
	}

	public void takeScreenshot(ContentReadbackHandler.GetBitmapCallback callback){
		mModuleHub.quickGet(BrowserExtension.class).takeScreenshot(callback);
	}

	public void initContext(Context ctx) {
		mContext = ctx;
		// This replaces any name set earlier through setContentName with the package name.
		mContentName = mContext.getPackageName();
	}

	public FrameLayout getBrowserContainer() {
		return mBrowserContainer;
	}
	/* 获得浏览器鼠标容器 */
	public FrameLayout getMouseLayerContainer() {
		// Unlike getMidLayer there is no null check, so calling this before setBrowserContainer
		// throws a NullPointerException.
		return (FrameLayout) mBrowserContainer
				.findViewById(com.seldanix.h5runtime.resource.R.id.browser_over_layer);
	}
	
	/* Get the container of video layer. */
    public FrameLayout getVideoLayer() {
        // Like getMouseLayerContainer, this needs a container to be set first.
        return (FrameLayout) mBrowserContainer.findViewById(
                com.seldanix.h5runtime.resource.R.id.browser_video_layer);

    }
	
	public int
	getMaxDiskCacheSize(){
		return mMaxDiskCacheSize;
	}
	public String getContentName() {
		return mContentName;
	}

	/* for Browser status */
	public void onAllTabCrashed() {
		// Every dispatch method below walks the list by index and re-reads its size on each pass.
		// A listener added during dispatch therefore receives the current event, while removing
		// one during dispatch shifts the indices and can skip the listener after it.
		for (int i = 0; i < mListeners.size(); ++i) {
			mListeners.get(i).onAllTabCrashed();
		}
	}

	/* for LifeSequence START */
	public void preBrowserStart() {
		for (int i = 0; i < mListeners.size(); ++i) {
			mListeners.get(i).preBrowserStart();
		}
	}

	public void onBrowserSoLoaded() {
		for (int i = 0; i < mListeners.size(); ++i) {
			mListeners.get(i).onBrowserSoLoaded();
		}
	}

	public void onBrowserStarting() {
		for (int i = 0; i < mListeners.size(); ++i) {
			mListeners.get(i).onBrowserStarting();
		}
	}

	public void onBrowserReady() {
		for (int i = 0; i < mListeners.size(); ++i) {
			mListeners.get(i).onBrowserReady();
		}
	}

	public void onHomepageReady() {
		for (int i = 0; i < mListeners.size(); ++i) {
			mListeners.get(i).onHomepageReady();
		}
	}

	public void onBackingOnRoot() {
		for (int i = 0; i < mListeners.size(); ++i) {
			mListeners.get(i).onBackingOnRoot();
		}
	}

	/**
	 * The arguments are passed unchanged to each listener.
	 */
	public void onLogNewTabLoading(String url, String title,
			long open_time_millis, String env_process_cpu_use_json) {
		for (int i = 0; i < mListeners.size(); ++i) {
			mListeners.get(i).onLogNewTabLoading(url, title, open_time_millis,
					env_process_cpu_use_json);
		}
	}

	/* for Tab status */
	public void onTabSwitchTo(String tab_name) {
		//turn the mouse off before the listeners are notified
		if (mModuleHub.getModule(RuntimeMouse.class) != null)
			mModuleHub.getModule(RuntimeMouse.class).offMouse();

		// Listeners run only after the mouse has been switched off. getModule is null-checked
		// because a RuntimeMouse may not be registered in the hub.
		for (int i = 0; i < mListeners.size(); ++i) {
			mListeners.get(i).onTabSwitchTo(tab_name);
		}
	}

	public void onDownload(String download_url, String origin_download_url,
			String suggest_name, String mime_type, long total_size_byte) {
		for (int i = 0; i < mListeners.size(); ++i) {
			mListeners.get(i).onDownload(download_url, origin_download_url,
					suggest_name, mime_type, total_size_byte);
		}
	}

	/**
	 * Each callback runs on whatever thread called the matching RuntimeProxy method, and every
	 * method must be implemented.
	 */
	public interface RuntimeListener {
		public void onAllTabCrashed();

		public void preBrowserStart();

		public void onBrowserSoLoaded();

		public void onBrowserStarting();

		public void onBrowserReady();

		public void onHomepageReady();

		public void onBackingOnRoot();

		public void onLogNewTabLoading(String url, String title,
				long open_time_millis, String env_process_cpu_use_json);

		public void onTabSwitchTo(String tab_name);

		public void onDownload(String download_url,
				String origin_download_url, String suggest_name,
				String mime_type, long total_size_byte);
	}
}
