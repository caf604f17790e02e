/*
 * Turns D-pad keys into pointer moves and Enter/center into clicks on a RuntimeMouse that is
 * fetched lazily from the hub. mLastKeyAction records the previous event's action, so a DOWN that
 * follows another DOWN (a held key) moves farther.
 */
package com.seldanix.h5runtime.input_module;

import android.view.KeyEvent;

import com.seldanix.h5runtime.ModuleHub;

public class KeyboardMouseMover {
	private static final String TAG = "KeyboardMouseMover";

	private ModuleHub mModuleHub = null;
	private RuntimeMouse mRuntimeMouse = null;
	private int mLastKeyAction = KeyEvent.ACTION_UP;
	
	
	public KeyboardMouseMover(ModuleHub hub) {
		mModuleHub = hub;
	}
	
	public boolean onKeyEvent(int keycode, int keyaction, KeyEvent event) {
		boolean ret = false;
		
		if (keyaction == KeyEvent.ACTION_DOWN) {
			// -1 in x means no direction key. Every direction case sets x to a value other than -1
			// (±30, ±75 or 0), so no real move collides with it.
			int x = -1;
			int y = -1;
			
			int minMove_x = 30;
			int minMove_y = 20;
		
			switch (keycode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				x = -minMove_x;
				y = 0;
				
				// A first left press moves 30 px; a repeated DOWN moves 30+45=75 px. Vertical
				// steps are 20 and then 50.
				if(mLastKeyAction == KeyEvent.ACTION_DOWN) {
					x = (int)(x-1.5*minMove_x);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				x = minMove_x;
				y = 0;
				
				if(mLastKeyAction == KeyEvent.ACTION_DOWN) {
					x = (int)(x+1.5*minMove_x);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				x = 0;
				y = -minMove_y;
				
				if(mLastKeyAction == KeyEvent.ACTION_DOWN) {
					y = (int)(y-1.5*minMove_y);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				x = 0;
				y = minMove_y;
				
				if(mLastKeyAction == KeyEvent.ACTION_DOWN) {
					y = (int)(y+1.5*minMove_y);
				}
				break;
			// The click fires on DOWN and is consumed immediately.
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				getRuntimeMouse().click();
				mLastKeyAction = event.getAction();
				return true;
			}
			
			if(x!=-1) {
				getRuntimeMouse().move(x, y);
				ret = true;
			}
		}
		
		// Enter UP is consumed. DPAD-center and direction UPs fall through and return false.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_ENTER:
				mLastKeyAction = event.getAction();
				return true;
			}
		}
		
		mLastKeyAction = event.getAction();
		return ret;
	}
	
	public void offMouseView() {
		getRuntimeMouse().offMouse();
	}
	

	
	/**
	 * The first non-null result is cached. A null from the hub is retried on the next call.
	 */
	private RuntimeMouse getRuntimeMouse() {
		if (mRuntimeMouse == null) {
			mRuntimeMouse = mModuleHub.quickGet(RuntimeMouse.class);
		}

		return mRuntimeMouse;
	}
}
