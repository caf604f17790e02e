package com.seldanix.h5runtime;

import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** The smallest app on the runtime: a full-screen browser container and a home page. */
public class TestH5Activity extends H5Activity {
    static String sHomepageUrl = "file:///android_asset/home.html";

    final List<String> mStages = new ArrayList<>();

    public TestH5Activity() {
        getRuntimeProxy().addListener(new RuntimeProxy.RuntimeListener() {
            @Override
            public void onAllTabCrashed() {
                mStages.add("onAllTabCrashed");
            }

            @Override
            public void preBrowserStart() {
                mStages.add("preBrowserStart");
                FrameLayout container = new FrameLayout(TestH5Activity.this);
                setContentView(container);
                getRuntimeProxy().setBrowserContainer(container);
            }

            @Override
            public void onBrowserSoLoaded() {
                mStages.add("onBrowserSoLoaded");
            }

            @Override
            public void onBrowserStarting() {
                mStages.add("onBrowserStarting");
            }

            @Override
            public void onBrowserReady() {
                mStages.add("onBrowserReady");
                getRuntimeProxy().setHomepageUrl(sHomepageUrl);
            }

            @Override
            public void onHomepageReady() {
                mStages.add("onHomepageReady");
            }

            @Override
            public void onBackingOnRoot() {
                mStages.add("onBackingOnRoot");
            }

            @Override
            public void onLogNewTabLoading(String url, String title, long open_time_millis, String status) {
                mStages.add("onLogNewTabLoading " + status);
            }

            @Override
            public void onTabSwitchTo(String tab_name) {
                mStages.add("onTabSwitchTo " + tab_name);
            }

            @Override
            public void onDownload(String download_url, String origin_download_url, String suggest_name,
                    String mime_type, long total_size_byte) {
                mStages.add("onDownload " + download_url);
            }
        });
    }
}
