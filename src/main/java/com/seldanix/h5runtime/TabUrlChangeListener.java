/*
 * Listens for iframe URL changes reported by the browser core through ContentViewProxy. Each
 * change is routed to the shell that owns the reporting content view core. When the notify text is
 * "ifr_main", the URL is recorded on that shell's tab as its main-frame provisional load. Both
 * strings are always forwarded to page script as SystemJs.onIframeUrlChange.
 */
package com.seldanix.h5runtime;

import android.util.Log;

import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;
import org.json.JSONObject;

public class TabUrlChangeListener {
	private static String TAG="TabUrlChangeListener";

	ModuleHub mModuleHub=null;
	//=============================================================================
	// Construction
	//=============================================================================
	public TabUrlChangeListener(ModuleHub hub,ContentViewProxy proxy) {
		mModuleHub=hub;
		// 网页执行域当前Href发生改变时
		proxy.coreSetBrowserStateListener(mBrowserStateListener);
	}

	//=============================================================================
	// Event
	//=============================================================================
	ContentViewCore.BrowserStateListener mBrowserStateListener=new ContentViewCore.BrowserStateListener() {

		@Override
		public void OnIframeUrlChange(ContentViewCore from_content_view_core,String notify_text,String target_url) {
			Log.i(TAG,"OnIframeUrlChange(): Notify_text="+notify_text+" target_url="+target_url);

			// 锁定发起更改的Shell
			Shell target_shell=mModuleHub.quickGet(ShellManager.class).getShell(from_content_view_core);
			// 代理修改路径
			onForgroundIframeUrlChange(target_shell,notify_text,target_url);
		}
	};

	//=============================================================================
	// Method
	//=============================================================================
	/**
	 * 前台Tab的Iframe跳转处理过程
	 * 
	 * @param target_shell
	 *            Iframe隶属于哪个Shell
	 * @param notify_text
	 *            通知文本内容
	 * @param target_url
	 *            即将跳转到的URL
	 */
	private void onForgroundIframeUrlChange(Shell target_shell,String notify_text,String target_url) {
		// 主Iframe发生跳转
		if(notify_text.equals("ifr_main")) {
			// The shell's extra data is expected to be its PageTab.
			PageTab page_tab=(PageTab)target_shell.getExData();

			Log.i(TAG,"OnIframeUrlChange(): new URL="+target_url);

			// 记录主框架即将加载的URL
			page_tab.setStartProvisionalLoadForMainFrame(target_url);

			Log.i(TAG,"OnIframeUrlChange(): DONE");
		}


		// 通知框架更改完毕
		ContentViewProxy content_view_proxy=mModuleHub.quickGet(ContentViewProxy.class);
		// If no proxy is registered, the script notification is skipped.
		if(content_view_proxy!=null) {
			// 参数转义为字符串字面量，防止脚本注入
			content_view_proxy.ensuredEvalScript("SystemJs.onIframeUrlChange("+JSONObject.quote(notify_text)+","
				+JSONObject.quote(target_url)+")");
		}
	}
}
