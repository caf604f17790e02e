/*
 * Base observer whose frame-load hooks do nothing; subclasses override the ones they need.
 */
package com.seldanix.h5runtime;

public class WebContentObserverWrap {
	private static final String TAG="WebContentObserverWrap";

	public void didStartProvisionalLoadForFrame(long frameId,long parentFrameId,boolean isMainFrame,
		String validatedUrl,boolean isErrorPage,boolean isIframeSrcdoc) {};


	public void documentLoadedInFrame(long frameId) {};
}
