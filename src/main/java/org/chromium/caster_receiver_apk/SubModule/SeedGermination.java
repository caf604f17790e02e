package org.chromium.caster_receiver_apk.SubModule;

import org.chromium.content.browser.ContentViewProxy;

/**
 * On a seed build (the TV configuration's IsSeed), the home page is told that it runs on a seed
 * device, so that it can start what such a device shows.
 */
public class SeedGermination {
    private static final String TAG = "SeedGermination";

    public static void injectGerminationJs(ContentViewProxy content_view_proxy) {
        // A home page without onSeedGermination logs the error to its own console instead of
        // failing.
        content_view_proxy.evaluateJavaScript(
                "try{iframe_page_cast_.contentWindow.onSeedGermination();}catch(e){console.log(e);}");
    }
}
