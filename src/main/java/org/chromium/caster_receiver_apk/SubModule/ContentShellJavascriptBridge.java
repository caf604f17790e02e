package org.chromium.caster_receiver_apk.SubModule;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The general browser API that pages reach as jContentShellJBridge.
 */
public class ContentShellJavascriptBridge {
    private static final String TAG = "ContentShellJavascriptBridge";

    public ContentShellJavascriptBridge(TvMainActivity activity) {
    }
}
