package org.chromium.caster_receiver_apk;

import org.chromium.caster_receiver_apk.SubModule.AdotHelper;
import org.chromium.caster_receiver_apk.SubModule.SeldanixParserHelper;
import org.chromium.caster_receiver_apk.SubModule.WuKongHelper;
import org.chromium.content.browser.ContentViewProxy;

/**
 * Other vendors' parts: the remote-control app link (WuKong), the ad status, and the video address
 * parser, which pages reach as jVideoParser.
 */
public class ThirdPartyHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "ThirdPartyHelper";

    public ThirdPartyHelper(TvMainActivity main_activity) {
        super(main_activity);
        // These modules exist from construction, before the browser is ready.
        putModule(new AdotHelper(main_activity));
        putModule(new WuKongHelper(main_activity));
    }

    public static void loadEarly(TvMainActivity main_activity) {
    }

    @Override
    public void onBrowserReady() {
        // The parser is made only once the browser is ready, because it must be attached to the
        // ContentViewProxy. Page script reaches it by the name jVideoParser.
        SeldanixParserHelper parser_helper = new SeldanixParserHelper(tv_main_activity_);
        putModule(parser_helper);
        tv_main_activity_.quickGet(ContentViewProxy.class).addJavascriptInterfaceNoAnnotation(parser_helper, "jVideoParser");
    }
}
