/*
 * Filters and routes key events for the runtime; true means consumed. An event passes these stages
 * in order: an up-without-matching-down check, an Enter/DPAD-center repeat filter, the
 * TabLaunchingCover back handler, a keyboard lock, the page's JS-captured key list, mouse-mode
 * pointer movement, and finally Back-up handling as browser navigation. mLastKeyDownCode and
 * mLastKeyDownTime carry state between events, so events must arrive in sequence. Synthetic keys
 * are injected through Instrumentation on a dedicated HandlerThread, because sendKeySync is
 * synchronous and cannot run on the main thread.
 */
package com.seldanix.h5runtime.input_module;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.KeyEvent;

import com.seldanix.h5runtime.ActivityStatusObserverImpl;
import com.seldanix.h5runtime.BrowserNavigationDelegate;
import com.seldanix.h5runtime.ModuleHub;
import com.seldanix.h5runtime.RuntimeProxy;
import com.seldanix.h5runtime.TabLaunchingCover;

import org.chromium.content.browser.ContentViewProxy;

public class H5KeyDispatcher {
	private static final String TAG = "H5KeyDispatcher";

	private Context mContext;
	private ModuleHub mModuleHub = null;
	
	private KeyboardMouseMover mKeyboardMouseMover = null;
	/**
	 * -1 means no key down has been seen yet. It is overwritten on every ACTION_DOWN and compared
	 * on ACTION_UP.
	 */
	private int mLastKeyDownCode = -1;
	/**
	 * Time of the first Enter/DPAD-center down in a run of presses; 0 means no run is being timed.
	 */
	private long mLastKeyDownTime = 0;
	private boolean mInMouseMode = false;
	private boolean mKeyboardLocked = false;
	private Instrumentation mInstrumentation;
	
	private HandlerThread mInstrumentationThread = null;
	private Handler mInstrumentationHandler = null;
	
	public H5KeyDispatcher(Context ctx, ModuleHub module_hub) {
		mContext = ctx;
		mModuleHub = module_hub;
		
		mKeyboardMouseMover = new KeyboardMouseMover(mModuleHub);
		
		mInstrumentationThread = new HandlerThread("Instrumentation_working");
		mInstrumentationThread.start();
		mInstrumentationHandler = new Handler(mInstrumentationThread.getLooper());
		mInstrumentation = new Instrumentation();
	}
	
	public boolean processKeyEvent(KeyEvent event) {
		final int keyCode = event.getKeyCode();
		
		// Escape is treated as Back
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            // The rebuilt event keeps only the action and the code, so repeat count, meta state
            // and timestamps of the original are lost.
            event = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK);
        }
		
		// An UP whose code differs from the last DOWN is reported as not consumed and goes back to
		// the caller.
		if (!isKeyActionMatched(event)) {
			return false;
		}
		// Repeated Enter/center downs within 500 ms are swallowed, not passed on.
		if (isKeyDownDither(event)) {
			return true;
		}
		
		if (mModuleHub.hasModule(TabLaunchingCover.class)){
			if (mModuleHub.quickGet(TabLaunchingCover.class).processBackKey(event)) {
				return true;
			}
		}
		
		// The lock is checked after the cover handler, so TabLaunchingCover still receives back
		// keys while the keyboard is locked.
		if (mKeyboardLocked) {
			return true;
		}
		
		if (mModuleHub.quickGet(JsCatchedKey.class).onKeyEvent(event
				.getKeyCode(), event.getAction(), event)){
			return true;
		}

		return onUnhandledKey(event);
	}

	/**
	 * Keys the page script hands back re-enter here after the JS stage, bypassing the match,
	 * repeat, cover and lock checks.
	 */
	public void onJsPassthroughKey(KeyEvent event){
		onUnhandledKey(event);
	}
	
	public void lockKeyboard(boolean lock){
		mKeyboardLocked = lock;
	}
	
	public void setMouseMode(boolean is_mouse_mode_on) {
		Log.d(TAG, "setMouseMode(): is_mouse_mode_on="+is_mouse_mode_on);
		mInMouseMode = is_mouse_mode_on;
		if (!mInMouseMode) {
			mKeyboardMouseMover.offMouseView();
		}
	}
	
	/**
	 * Both events go to the same single-thread handler, so DOWN is always injected before UP.
	 */
	public void simulateBackKey() {
		KeyEvent key_event_back_down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		simulateKeyEvent(key_event_back_down);
		KeyEvent key_event_back_up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		simulateKeyEvent(key_event_back_up);
	}
	
	public void simulateKeyEvent(final KeyEvent event) {
		mInstrumentationHandler.post(new Runnable() {
			@Override
			public void run() {
				ActivityStatusObserverImpl activity_status_impl = mModuleHub.quickGet(ActivityStatusObserverImpl.class);
				// Injection is skipped while the activity is in the background. A
				// SecurityException, thrown when the target window belongs to another app, is only
				// printed.
				if (activity_status_impl.isForeground()) {
					try {
						mInstrumentation.sendKeySync(event);
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}



	
	// === Private methods ===

	private boolean onUnhandledKey(KeyEvent key_event) {
		// In mouse mode, keys drive the pointer only while the content view holds focus. Otherwise
		// the pointer is hidden and the key falls through to navigation handling.
		if (mInMouseMode) {
			ContentViewProxy content_view_proxy = mModuleHub.getModule(ContentViewProxy.class);
			if (content_view_proxy != null && ((Activity)mContext).getWindow().getDecorView()
					.findFocus() == content_view_proxy.getContentView()) {
				if (mKeyboardMouseMover.onKeyEvent(key_event.getKeyCode(),
						key_event.getAction(), key_event)) {
					return true;
				}
			} else {
				mKeyboardMouseMover.offMouseView();
			} 
		} else {
			mKeyboardMouseMover.offMouseView();
		}
		
		return keyCosumedByBrowserNavigation(key_event);
	}
	
	private boolean keyCosumedByBrowserNavigation(KeyEvent key_event) {
		// Only Back UP is consumed; Back DOWN returns false, so its pair is handled here exactly
		// once.
		if (key_event.getKeyCode() != KeyEvent.KEYCODE_BACK ||
				key_event.getAction() != KeyEvent.ACTION_UP) {
			return false;
		}

		BrowserNavigationDelegate navigation_delegate = mModuleHub.quickGet(BrowserNavigationDelegate.class);
		if (navigation_delegate.navCanGoBack()) {
			navigation_delegate.navGoBack();
		} else {
			// At the root of the history, RuntimeProxy decides what Back means.
			mModuleHub.quickGet(RuntimeProxy.class).onBackingOnRoot();
		}
		return true;
	}
	
	private boolean isKeyActionMatched(KeyEvent event) {
		int keycode = event.getKeyCode();
		
		// Every DOWN, repeats included, updates the last code. Actions other than DOWN and UP
		// always match.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			mLastKeyDownCode = keycode;
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			if (keycode != mLastKeyDownCode) {
				return false;
			}
		}
		
		return true;
	}
	
	private boolean isKeyDownDither(KeyEvent event) {
		int keycode = event.getKeyCode();
		
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keycode == KeyEvent.KEYCODE_DPAD_CENTER ||
					keycode == KeyEvent.KEYCODE_ENTER) {
				// isKeyActionMatched has already stored this code, so this comparison holds for
				// every DOWN reaching here. Example: Enter down at t=1000 starts timing; a repeat
				// down at t=1300 (300 ms gap) is swallowed. The time is set only while it is 0, so
				// a held key is measured from its first down, and repeats after t=1500 pass.
				if (mLastKeyDownCode == keycode) {
					if (mLastKeyDownTime != 0 && (System.currentTimeMillis() - mLastKeyDownTime) < 500) {
						return true;
					}
				}
				
				if (mLastKeyDownTime == 0) {
					mLastKeyDownTime = System.currentTimeMillis();
				}
			} else {
				// Any other key down, or any UP, resets the timer, so a press after release starts
				// a fresh window.
				mLastKeyDownTime = 0;
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			mLastKeyDownTime = 0;
		}
		
		return false;
	}
}
