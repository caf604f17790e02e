/*
 * Lets page script intercept keys. The active tab holds a list of key codes. When an event's code
 * is in that list and the content view has focus, the event is handed to a script function in the
 * page instead of native handling. onJsPassthroughCatchedKeyCode hands keys back to
 * H5KeyDispatcher past its JS stage. Adding and clearing codes act on whichever tab is active at
 * the time of the call.
 */
package com.seldanix.h5runtime.input_module;

import android.view.KeyEvent;

import com.seldanix.h5runtime.ModuleHub;
import com.seldanix.h5runtime.PageTab;
import com.seldanix.h5runtime.PageTabsManager;

import java.util.List;

import org.chromium.content.browser.ContentViewProxy;

public class JsCatchedKey {
	private static final String TAG = "JsCatchedKey";

	private ModuleHub mModuleHub = null;
	private H5KeyDispatcher mKeyboardDispatcher = null;
	
	public JsCatchedKey(ModuleHub hub, H5KeyDispatcher dispatcher) {
		mModuleHub = hub;
		mKeyboardDispatcher = dispatcher;
	}
	
	/**
	 * Code and action are read from event; the keycode and action arguments are not consulted.
	 */
	public boolean onKeyEvent(int keycode, int action, KeyEvent event){
		
		PageTabsManager ptm = mModuleHub.quickGet(PageTabsManager.class);
		if(ptm==null){
			return false;
		}
		List<Integer> list = ptm.getActiveTabCatchedKeyList();
		if(list!=null){
			for(int i=0;i<list.size();i++){
				final int code = event.getKeyCode();
				// This check sits inside the loop. With a non-empty list, a missing or unfocused
				// content view ends the search at once with false, leaving the key to native
				// handling.
				if(mModuleHub.quickGet(ContentViewProxy.class)==null||
						mModuleHub.quickGet(ContentViewProxy.class).getContentView()==null||
						!mModuleHub.quickGet(ContentViewProxy.class).getContentView().isFocused()){
					return false;
				}
				if(list.get(i) == code){
					final int key_action = event.getAction();
					
					// The script passes the key back when the page handler returns truthy or
					// throws; a falsy return keeps it consumed. Example: Back up, code 4 and
					// action 1, becomes oncatchedkeyevent(4,1).
					String java_script_str="try{if (iframe_page_cast_.contentWindow."
							+ "oncatchedkeyevent("
							+ code
							+ ","
							+ key_action
							+ ")) jRuntimeBridge.passthroughCatchedKeyCode("
							+ code
							+ ","
							+ key_action
							+ ");} catch(e) {jRuntimeBridge.passthroughCatchedKeyCode("
							+ code
							+ ","
							+ key_action
							+ ")"
							+ ";console.log(\"contentWindow.oncatchedkeyevent() error see the following stack\");"
							+ "console.log(e);}";
					mModuleHub.quickGet(ContentViewProxy.class).evaluateJavaScript(java_script_str);
					// True is returned as soon as the script is queued, whatever the script later
					// decides.
					return true;
				}
			}
		}
		return false;
	}
	
	public void addJsCatchedKeyCode(int keyCode){
		PageTabsManager ptm = mModuleHub.quickGet(PageTabsManager.class);
		if(ptm == null){
			return;
		}
		PageTab tab = ptm.getActivePageTab();
		if(tab!=null){
			tab.addJsCatchedKeyCode(keyCode);
		}
	}
	
	public void onJsPassthroughCatchedKeyCode(KeyEvent event){
		mKeyboardDispatcher.onJsPassthroughKey(event);
	}
	
	public void clearAllJsCatchedKeyCode(){
		PageTabsManager ptm = mModuleHub.quickGet(PageTabsManager.class);
		if(ptm == null){
			return;
		}
		PageTab tab = ptm.getActivePageTab();
		if(tab!=null){
			tab.clearAllJsCatchedKeyCode();
		}
	}
}
