/*
 * Builds the runtime's UI layers at fixed lifecycle stages. When the browser library is loaded, it
 * inflates two full-size cover layouts into the browser container. When the browser is ready, it
 * registers both cover controllers, a JsDialog and the statistics panel as hub modules. It depends
 * on RuntimeProxy.setBrowserContainer having been called before onBrowserSoLoaded.
 */
package com.seldanix.h5runtime;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.h5runtime.tools.JsDialog;

import org.chromium.content.browser.ContentViewProxy;

public class RuntimeUiHelper extends RuntimeMain.Helpers {
	private final static String TAG = "RuntimeUiHelper";
	public RuntimeUiHelper(Context ctx, ModuleHub hub) {
		super(ctx, hub);
	}
	@Override
	public void preBrowserStart() {}
	@Override
	public void onBrowserSoLoaded() {

		FrameLayout container = mRuntimeProxy.getBrowserContainer();
		// A missing container is only logged; execution continues, and the first addView below
		// throws a NullPointerException.
		if (container == null) {
			Log.e(TAG,"onBrowserSoLoaded(): FATAL, no browser container set, "
					+"Call RuntimeProxy.setBrowserContainer(FrameLayout layout)");
		}

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The switching cover is added first and the launching cover second, so the launching
		// cover is drawn above it, since FrameLayout draws later children on top.
		FrameLayout switching_cover = (FrameLayout) inflater.inflate(
				com.seldanix.h5runtime.resource.R.layout.tab_switch_cover, null);
		container.addView(switching_cover, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		FrameLayout launching_cover = (FrameLayout) inflater.inflate(
				com.seldanix.h5runtime.resource.R.layout.tab_launch_cover, null);
		container.addView(launching_cover, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

	}
	@Override
	public void onBrowserStarting() {
	}
	@Override
	public void onBrowserReady() {

		// Both covers receive the same container into which onBrowserSoLoaded inflated the cover
		// layouts.
		mModuleHub.putModule(new TabLaunchingCover(mContext, mRuntimeProxy
				.getBrowserContainer(), mModuleHub));

		mModuleHub.putModule(new TabSwitchingCover(mContext, mRuntimeProxy
				.getBrowserContainer(), mModuleHub));

		// mContext must be an Activity here; any other Context throws a ClassCastException.
		JsDialog js_dialog = JsDialog.creatSystemDialog((Activity) mContext);
		js_dialog.setContentViewProxy(mModuleHub
				.quickGet(ContentViewProxy.class));
		mModuleHub.putModule(js_dialog);

		// The statistics panel goes into the mouse overlay layer, which throws if no browser
		// container is set.
		setupStatisticsLayout(mRuntimeProxy.getMouseLayerContainer());
	}
	@Override
	public void onHomepageReady() {
	}

	private void setupStatisticsLayout(FrameLayout container) {

		// The return value is not used.
		SystemInfo.getScreenInfo();
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		FrameLayout statistics_container = (FrameLayout) inflater.inflate(
				com.seldanix.h5runtime.resource.R.layout.statistics_layout, null);
		container.addView(statistics_container, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		StatisticsLayoutView statistics_view = (StatisticsLayoutView) statistics_container
				.findViewById(com.seldanix.h5runtime.resource.R.id.statistics_layout);

		// The view is registered in the hub before initial runs, so other modules can find it by
		// class.
		mModuleHub.putModule(statistics_view);
		statistics_view.initial(mModuleHub);
	}
}
