/*
 * Places a full-screen system overlay window holding an OverlayView that neither takes focus nor
 * touches, and forwards cursor position and visibility changes to it. The constructor publishes
 * the newest instance through get(). onCreate() creates mView, so it must run before Update,
 * ShowCursor or the size getters. onDestroy() removes the window and drops the shared reference.
 */
package com.seldanix.h5runtime.input_module;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

public class CursorView {
	private static final String TAG = "CursorService";
	Context mContext = null;
	OverlayView mView = null;
	
	
	/**
	 * The position is always stored. A plain redraw is requested only when the point is (0,0),
	 * auto-show is off, or the cursor is already shown. Otherwise ShowCursor(true) both reveals
	 * and invalidates: a move to (120, 80) with autoenable true on a hidden cursor makes it
	 * visible.
	 */
	public void Update(int x, int y, boolean autoenable){
		mView.Update(x, y);
		if((x==0 && y==0) || !autoenable || mView.isCursorShown()) {
			mView.postInvalidate();
		}
		else{
			ShowCursor(true);
		}
	}
	
	public void ShowCursor(boolean status){
		mView.ShowCursor(status);
		mView.postInvalidate();
	}
	
	public int getCursorWidth(){
		return mView.getCursorWidth();
	}
	public int getCursorHeight(){
		return mView.getCursorHeight();
	}
	/**
	 * Singleton
	 */
	private static CursorView mInstance = null;
	public static CursorView get(){
		return mInstance;
	}

	/**
	 * Each construction replaces the shared instance, so get() returns the most recent CursorView
	 * even before its onCreate() has built a view.
	 */
	public CursorView(Context context){
		mInstance = this;
		mContext=context;
	}
	

	@SuppressWarnings("deprecation")
	public void onCreate() {
		Log.d(TAG, "Service created");
		mView = new OverlayView(mContext);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.CENTER;
		// The window manager is looked up the same way in onDestroy(), so removal goes through the
		// same service that added the view.
		WindowManager wm = ((WindowManager)mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));  
		wm.addView(mView, params);
	}

	public void onDestroy() {
		Log.d(TAG, "Service destroyed");
		// Cleared first so get() returns null and callers stop updating the view being removed; a
		// newer instance stays shared.
		if (mInstance == this)
			mInstance = null;
		
		if (mView != null) {
			((WindowManager)mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).removeView(mView); 
			mView = null;
		}
	}

}
