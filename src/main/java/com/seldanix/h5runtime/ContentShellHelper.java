/*
 * Provides content shell lifecycle hooks for the runtime. After the native library loads, it
 * inflates the browser main view into the runtime's container and registers the shell container
 * and content view proxy in the hub; on start it forwards shell downloads to the runtime proxy,
 * and when ready it hands over the video layer. loadStartupParameter builds browser command-line
 * switches from a raw resource, filling in directory placeholders. loadHomePage opens the home tab
 * and schedules timed reloads that are cancelled when the document loads; resetHomepageRetry may
 * change their count and delay only before they are scheduled.
 */
package com.seldanix.h5runtime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.seldanix_core.multiplets.BreakpadDup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.chromium.base.CommandLine;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content_shell.ShellManager;

public class ContentShellHelper extends RuntimeMain.Helpers {
    private static final String TAG = "ContentShellHelper";

    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * A single shared reload task, used as the token for removeCallbacks and set to null once the
     * home document loads.
     */
    private Runnable mReloadRunnable = null;
    /**
     * Attempt i runs at mRetryDelayMs × i, so the defaults give one reload after 12 s.
     */
    private int mRetryTimes = 1;
    private int mRetryDelayMs = 12000;
    /**
     * Set once retries are scheduled and never cleared, so every later resetHomepageRetry call is
     * refused.
     */
    private boolean mRetryTaskOnTheWay = false;

    public ContentShellHelper(Context ctx, ModuleHub hub) {
        super(ctx, hub);
    }

    @Override
    public void preBrowserStart() {
    }

    @Override
    public void onBrowserSoLoaded() {
        FrameLayout container = mRuntimeProxy.getBrowserContainer();
        // Execution continues after the log, so addView below throws NullPointerException when the
        // container is null.
        if (container == null)
            Log.e(TAG, "onBrowserSoLoaded(): FATAL, no browser container set, Call RuntimeProxy.setBrowserContainer(FrameLayout layout)");

        // load 'ShellContainer', add to browser_container
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout content_whole_layout = (FrameLayout) inflater.inflate(com.seldanix.h5runtime.resource.R.layout.browser_main_view, null);
        container.addView(content_whole_layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Giving the delegate the hub lets key events reach the key dispatcher once one is
        // registered.
        BrowserMainViewDelegate delegate = (BrowserMainViewDelegate) content_whole_layout.findViewById(com.seldanix.h5runtime.resource.R.id.browser_main_delegate);
        delegate.setContext(mModuleHub);
        mModuleHub.putModule(content_whole_layout.findViewById(com.seldanix.h5runtime.resource.R.id.shell_container));

        ContentViewProxy content_view_proxy = mModuleHub.quickGet(ShellManager.class).getContentViewProxy();
        // Registered under its runtime class name; quickGet(ContentViewProxy.class) finds it only
        // when that class is exactly ContentViewProxy.
        mModuleHub.putModule(content_view_proxy);
    }

    @Override
    public void onBrowserStarting() {
        // Every download the shell starts is passed unchanged to the runtime proxy.
        mModuleHub.quickGet(ShellManager.class).setShellDownloader(new ShellManager.ShellDownloader() {
            @Override
            public void downloadFile(String download_url, String origin_download_url, String suggest_name, String mime_type, long total_size_bytes) {
                mRuntimeProxy.onDownload(download_url, origin_download_url, suggest_name, mime_type, total_size_bytes);
            }
        });
    }

    @Override
    public void onBrowserReady() {
        mModuleHub.quickGet(ContentViewProxy.class).coreSetVideoLayoutLayer(mRuntimeProxy.getVideoLayer());
    }

    @Override
    public void onHomepageReady() {
    }

    public void loadStartupParameter() {
        InputStream is;
        try {
            is = mContext.getResources().openRawResource(com.seldanix.h5runtime.resource.R.raw.startup_parameters);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            int i;
            // Flatten the file to one line: newlines and tabs become spaces, carriage returns are dropped.
            while ((i = is.read()) != -1) {
                if ((i != '\n') && (i != '\t')) {
                    if (i != '\r')
                        outStream.write(i);
                } else
                    outStream.write(' ');
            }
            is.close();

            String cfg_in_file = outStream.toString();
            cfg_in_file.replaceAll("\n", " ");

            {
                int marketcode = CurrentAppVersion.getMarketCode(mContext);
                Log.w(TAG, "Current MarketCode is " + marketcode + ", breakpad is enabled.");
                String crash_dump_dir = DyLoadConstantsDup.getBreakpadCrashDumpsDir(mContext);
                DiskIOUtils.createDir(crash_dump_dir);
                // Each placeholder is replaced by a real path, and the crash dump directory is
                // created before the path goes to the browser.
                cfg_in_file = cfg_in_file.replace("<CrashDumpsDir>", crash_dump_dir);

                // Crash reporting is enabled whatever the market code is, which is only logged; if
                // enabling fails, startup continues.
                boolean breakpad_ret = BreakpadDup.enableCrashReporter(mContext, true);
                if (!breakpad_ret)
                    Log.w(TAG, "Enable breakpad is failed.");
            }

            {
                String console_dump_dir = DyLoadConstantsDup.getConsoleDumpsDir(mContext);
                DiskIOUtils.createDir(console_dump_dir);
                cfg_in_file = cfg_in_file.replace("<SeldaNixConsoleDumpsDir>", console_dump_dir);
            }
            cfg_in_file = cfg_in_file.replace("<AppDataDir>", mContext.getApplicationInfo().dataDir);

            int max_diskcache_size = mRuntimeProxy.getMaxDiskCacheSize();
            // A size of zero adds no cache switch.
            if (max_diskcache_size != 0) {
                cfg_in_file += " --seldanix-disk-cache-size=" + max_diskcache_size;
           }

            Log.w(TAG, "==>DevDebug: all= " + cfg_in_file);
            // Splitting on single spaces makes each former newline or tab an argument boundary;
            // consecutive separators give empty entries.
            String[] my_command_line = cfg_in_file.split(" ");
            {
                String[] custom_font_cfgs = null;
                for (String cmdline : my_command_line) {
                    if (cmdline.contains("--custom-fonts=")) {
                        // Only the text between the first and second "=" is used, and it holds a
                        // list split on ";"; an empty value gives an empty list.
                        String config = cmdline.split("=", -1)[1];
                        custom_font_cfgs = config.split(";");
                        break;
                    }
                }
                if (custom_font_cfgs != null) {
                    for (String cfgfile : custom_font_cfgs) {
                        // Only the first entry containing _fromnet.xml goes to BrowserExtension;
                        // the switch itself still stays on the command line.
                        if (cfgfile.contains("_fromnet.xml")) {
                            BrowserExtension.setCustomFontsConfig(cfgfile);
                            break;
                        }
                    }
                }
            }

            // Every token, including the custom-fonts switch, is appended to the process command
            // line.
            CommandLine.getInstance().appendSwitchesAndArguments(my_command_line);
        } catch (IOException e) {
            Log.w(TAG, "==>DevDebug:LoadStartupParameter IO error ");
        } catch (Exception e) {
            Log.e(TAG, "==>DevDebug:LoadStartupParameter lang error ");
            e.printStackTrace();
        }
    }

    public void loadHomePage() {
        // Waits on SystemJsDelegate before the home tab is opened.
        SystemJsDelegate.waitSystemJsExtracted();
        mModuleHub.quickGet(BrowserNavigationDelegate.class).navBackToHomePage();

        mReloadRunnable = new Runnable() {
            @Override
            public void run() {
                ContentViewCore contentview_core =
                        mModuleHub.quickGet(ShellManager.class).getContentViewProxy().getContentViewCore();
                // If no content view core exists, the attempt is skipped without logging.
                if (contentview_core != null)
                {
                    Log.w(TAG, "Load homepage timeout, try to reload.");
                    contentview_core.getWebContents().getNavigationController().reload(true);
                }
            }
        };
        // This is expected to be the home tab just launched; with no active tab, no retry is
        // scheduled.
        final PageTab home_pagetab = mModuleHub.quickGet(PageTabsManager.class).getActivePageTab();
        if (home_pagetab != null) {
            for (int i=1; i<=mRetryTimes; i++) {
                // Example: with times 3 and delay 5000, reloads are posted at 5, 10 and 15 s;
                // because all of them are the same Runnable, one removeCallbacks cancels every
                // pending one.
                mMainThreadHandler.postDelayed(mReloadRunnable, mRetryDelayMs * i);
            }
            mRetryTaskOnTheWay = true;
            final WebContentObserverWrap observer = new WebContentObserverWrap()
            {
                @Override
                public void documentLoadedInFrame(long frameId) {
                    // The first loaded frame cancels pending reloads and detaches this observer,
                    // so later navigations do not trigger it.
                    mMainThreadHandler.removeCallbacks(mReloadRunnable);
                    home_pagetab.removeObserver(this);
                    mReloadRunnable = null;
                }
            };
            home_pagetab.addObserver(observer);
        }
        else {
            Log.e(TAG, "loadHomePage(): ERROR: not active shell after load homepage, which shall be created from 'unspecified' shell. give up retry homepage");
        }
    }

    public boolean resetHomepageRetry(int delay_ms, int times) {
        // Refused once loadHomePage has scheduled retries, because the pending posts already use
        // the old values.
        if (mRetryTaskOnTheWay)
            return false;
        mRetryTimes = times;
        mRetryDelayMs = delay_ms;
        return true;
    }
}
