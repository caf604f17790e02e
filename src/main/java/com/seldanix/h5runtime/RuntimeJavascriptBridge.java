/*
 * Exposes runtime functions to page JavaScript. Each @JavascriptInterface method either answers at
 * once from cached or system data, or forwards the request to a module fetched from the shared
 * ModuleHub with quickGet. Many calls are wrapped in a Runnable and posted to mMainThreadHandler,
 * so they return to JS at once and the module call runs later on the main thread; the others reach
 * their module on whatever thread invoked them. The only state kept here is the total memory read
 * at construction and a flag that lets the homepage-ready notice through once.
 */
package com.seldanix.h5runtime;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.h5runtime.input_module.H5KeyDispatcher;
import com.seldanix.h5runtime.input_module.JsCatchedKey;
import com.seldanix.h5runtime.input_module.TouchDispatcher;
import com.seldanix.h5runtime.tools.DebugHelper;
import com.seldanix.h5runtime.tools.JsDialog;
import com.seldanix.h5runtime.tools.NetSpeed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;
import org.chromium.content_shell.ShellManager;
import org.chromium.media.MediaPlayerBridge;
import org.chromium.media.QCastNetSpeedMeasure;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 对外暴露给JS的API.
 *
 *  window.RuntimeJavascriptBridge
 */
public class RuntimeJavascriptBridge {

    /**
     * 切换鼠标或触摸模式, disable为true时, 浏览器将不显示鼠标指针, 把物理鼠标操作都转变成触屏操作, 单击鼠标左键会触发ontap事件.
     * @param disable   是否禁用鼠标模式
     */
    @JavascriptInterface
    public void disableMouseMode(final boolean disable){
        // Posted rather than called directly, so the JS call returns at once and the dispatcher
        // change happens on the main looper.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is inverted: disable=true turns mouse mode off, and touch handling
                // takes over.
                mModuleHub.quickGet(H5KeyDispatcher.class).setMouseMode(!disable);
            }
        });
    }

    /**
     * 根据传入的json字符串参数启动本地原生应用， json字符串包含如下：
     * packageName: 要启动的本地应用的包名
     * activity:    要启动的本地应用下的某个档案名，无则为空字符串
     * param:      传入到本地应用中的参数，要求jsonencode
     *
     * @param json_str
     */
    @JavascriptInterface
    public void startNativeApp(final String json_str){
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                try {
                    JSONObject json = new JSONObject(json_str);
                    // getString throws JSONException when the key is absent, so "activity" must be
                    // present even if empty. A missing key lands in the catch below and nothing is
                    // launched.
                    String replace_activity_name = json.getString("activity");

                    // An empty activity name falls back to the package's launch intent. A
                    // non-empty one targets that exact component, and the intent built above is
                    // reused.
                    if ((replace_activity_name == null) || (replace_activity_name.isEmpty())) {
                        // getLaunchIntentForPackage returns null when the package has no
                        // launchable activity or is not installed, which the null check below
                        // handles.
                        intent = mContext.getPackageManager().getLaunchIntentForPackage(json.getString("packageName"));
                    } else {
                        Log.d(TAG, "dev:startNativeApp,activityName="+replace_activity_name);
                        ComponentName comp = new ComponentName(json.getString("packageName"), replace_activity_name);
                        intent.setComponent(comp);
                    }

                    if(intent != null){
                        // "param" is also read with getString, so a JSON without it throws before
                        // startActivity and nothing is started.
                        intent.putExtra("param", json.getString("param"));
                        // An explicit component that does not exist throws
                        // ActivityNotFoundException here, which is caught and logged.
                        mContext.startActivity(intent);
                    }
                    else {
                        Log.e(TAG, "dev: can't start activity for " + json.getString("packageName") +
                                " due to intent creating failure, please check if it exits");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "dev: startNativeApp(): JSON error string=" + json_str);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "dev: startNativeApp(): no activity for " + json_str);
                }

            }
        });
    }

    /**
     * 主动显示输入法
     */
    @JavascriptInterface
    public void showIME(){
        // Unlike most bridge calls, this runs on the calling thread and is not posted.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is requested for the content view of the currently active shell, not
        // for a particular tab.
        imm.showSoftInput(mModuleHub.quickGet(ShellManager.class).getActiveShell().getContentView(),
                0);
    }

    /**
     * 主动隐藏输入法
     */
    @JavascriptInterface
    public void hideIME(){
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hiding needs the window token of the active shell's content view rather than the view
        // itself.
        imm.hideSoftInputFromWindow(
                mModuleHub.quickGet(ShellManager.class).getActiveShell().getContentView().getWindowToken(), 0);
    }

    /**
     * 获取主页页面URL
     *
     * @return String   返回主页页面URL
     */
    @JavascriptInterface
    public String getHomePageUrl(){
        return mModuleHub.quickGet(BrowserNavigationDelegate.class).getHomePageUrl();
    }

    /**
     * 锁定键盘
     *
     * @param to_lock    true/false
     */
    @JavascriptInterface
    public void lockKeyboard(final boolean to_lock){
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mModuleHub.quickGet(H5KeyDispatcher.class).lockKeyboard(to_lock);
            }
        });
    }

    /**
     * 获取系统内存情况
     *
     * @return long 返回总内存量，单位MB
     */
    @JavascriptInterface
    public long getMemoryTotal(){
        // Integer division by 1048576 truncates. A cached total of 1572864000 returns 1500.
        return mMemoryTotal/(1024*1024);
    }

    /**
     * 在新的tab页中打开给定URL
     *
     * @param target_url    目标URL
     */
    @JavascriptInterface
    public void startUrlInNewTab(String target_url){
        // A null setting_json means no custom settings, and the two-argument overload is used.
        startUrlInNewTab(target_url, null);
    }
    /**
     * 在新的tab页中以自定义设置打开给定URL
     *
     * @param target_url    目标URL
     * @param setting_json  自定义设置
     */
    @JavascriptInterface
    public void startUrlInNewTab(final String target_url, final String setting_json){
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mModuleHub.quickGet(BrowserNavigationDelegate.class).navToUrlInNewTab(target_url,setting_json);
            }
        });
    }

    /**
     * 切换新tab页
     *
     * @param name  新的tab页ID
     */
    @JavascriptInterface
    public void switchToTab(final String name){
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mModuleHub.quickGet(PageTabsManager.class).switchToTab(name);
            }
        });
    }

    /**
     * 把给定ID的tab页关闭
     *
     * @param name  要关闭的tab页ID
     */
    @JavascriptInterface
    public void closeTab(final String name){
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mModuleHub.quickGet(PageTabsManager.class).closeTab(name);
            }
        });
    }

    /**
     * 列出所有的tab页ID
     *
     * @return  JSON字符串
     *      "tabName":"current",
     *      "list":["current", "tab9527"]
     */
    @JavascriptInterface
    public String listTabsName(){
        // Answered synchronously on the calling thread, unlike switchToTab and closeTab, which are
        // posted.
        return mModuleHub.quickGet(PageTabsManager.class).listTabsName();
    }

    /**
     * 页面返回主页面
     */
    @JavascriptInterface
    public void backToHomepage(){
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mModuleHub.quickGet(BrowserNavigationDelegate.class).navBackToHomePage();
            }
        });
    }
    /**
     * Same behaviour as backToHomepage. Both spellings are exposed, and either one posts a
     * navigation back to the home page.
     */
    @JavascriptInterface
    public void backToHomePage() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mModuleHub.quickGet(BrowserNavigationDelegate.class).navBackToHomePage();
            }
        });
    }

    /**
     * 打开一个模态窗口
     *
     * @param title     模态框标题
     * @param content   模态框显示内容
     * @param btn_type  按钮类型   YesNo/YesNoCancel
     */
    @JavascriptInterface
    public void showSelectDialog(String title, String content, String btn_type){
        // Every showSelectDialog overload funnels into the six-argument form, passing null for the
        // detail text and the button names it does not take.
        showSelectDialog(title, content, null, btn_type, null, null);
    }
    /**
     * 打开一个模态窗口, 可以自定义两个按钮名字
     *
     * @param title     模态框标题
     * @param content   模态框显示内容
     * @param btn_type  按钮类型   YesNo/YesNoCancel
     * @param positive_button_name 左侧按钮名字
     * @param negative_button_name 右侧按钮名字
     */
    @JavascriptInterface
    public void showSelectDialog(String title, String content, String btn_type, String positive_button_name, String negative_button_name){
        showSelectDialog(title, content, null, btn_type, positive_button_name, negative_button_name);
    }

    /**
     * 打开一个模态窗口，可以自定义滚动的详细信息
     *
     * @param title                     模态框标题
     * @param content                   模态框显示内容
     * @param detail_scroll_content     模态框显示内容的细节(滚动信息)
     * @param btn_type                  按钮类型
     */
    @JavascriptInterface
    public void showSelectDialog(String title, String content, String detail_scroll_content, String btn_type){
        showSelectDialog(title, content, detail_scroll_content, btn_type, null, null);
    }
    /**
     * 打开一个模态窗口，可以自定义两个按钮名字和滚动的详细信息
     *
     * @param title     模态框标题
     * @param content   模态框显示内容
     * @param detail_scroll_content     模态框显示内容的细节(滚动信息)
     * @param btn_type  按钮类型   YesNo/YesNoCancel
     * @param positive_button_name 左侧按钮名字
     * @param negative_button_name 右侧按钮名字
     */
    @JavascriptInterface
    public void showSelectDialog(final String title, final String content,
                                 final String detail_scroll_content,
                                 final String btn_type,
                                 final String positive_button_name, final String negative_button_name){
        // Posted, since the dialog is built and shown from the main looper.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mModuleHub.quickGet(JsDialog.class)
                        .showSelectDialog(title, content, detail_scroll_content,
                                btn_type, positive_button_name, negative_button_name);
            }
        });
    }

    /**
     * 接管给定KEYCODE 的键盘事件，并passthrogh给java层
     *
     * @param keycode   KEYCODE
     */
    @JavascriptInterface
    public void addJsCatchedKeyCode(final int keycode){
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "addJsCatchedKeyCode(): keycode="+keycode);
                mModuleHub.quickGet(JsCatchedKey.class).addJsCatchedKeyCode(keycode);
            }
        });
    }
    /**
     * passthrogh给java层的键盘事件KEYCODE（一般是接管KEYCODE事件时自动上报，也可以手动上报键盘事件）
     *
     * @param keycode   KEYCODE
     * @param keyaction ACTION
     */
    @JavascriptInterface
    public void passthroughCatchedKeyCode(final int keycode, final int keyaction){
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "passthroughCatchedKeyCode(): keycode="+keycode+" keyaction="+keyaction);
                // The KeyEvent constructor takes the action first and the code second, matching
                // (keyaction, keycode) here.
                KeyEvent event = new KeyEvent(keyaction, keycode);
                mModuleHub.quickGet(JsCatchedKey.class).onJsPassthroughCatchedKeyCode(event);
            }
        });
    }

    /**
     * 模拟一个遥控器上按键按下的动作，按下按键和抬起按键动作同时虚拟出来
     * @param key
     */
    @JavascriptInterface
    public void simulateKeyEvent(final int key) {
        // Runs on the calling thread. The down event is always sent before the up event, so the
        // dispatcher sees one complete key press.
        H5KeyDispatcher keyboard = mModuleHub.quickGet(H5KeyDispatcher.class);
        KeyEvent kevt_down = new KeyEvent(KeyEvent.ACTION_DOWN, key);
        keyboard.simulateKeyEvent(kevt_down);

        KeyEvent kevt_up = new KeyEvent(KeyEvent.ACTION_UP, key);
        keyboard.simulateKeyEvent(kevt_up);
    }

    /**
     * 获取当前空闲内存
     *
     * @return long    空闲内存量
     */
    @JavascriptInterface
    public long getAvailMemory(){
        return SystemInfo.getAvailMemory(mContext);
    }

    /**
     * 用于指示初始化的page已经全部加载完成,所有资源都已经挂载完毕
     * 通知platform layer将浏览器前端的一些配置信息申请就绪
     *
     */
    @JavascriptInterface
    public void indicateHomePageLoadDone(){
        Log.d(TAG, "indicateHomePageLoadDone");
        // Only the first call posts onHomepageReady. Later calls only log, so RuntimeMain's
        // homepage-ready fan-out happens at most once per bridge.
        if(!mIsHomePageLoaded){
            mIsHomePageLoaded = true;
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mModuleHub.quickGet(RuntimeMain.class).onHomepageReady();
                }
            });
        }
    }

    @JavascriptInterface
    public String  getNetSpeedValue(){
        // The numeric speed is returned as a string, for example "1.5".
        return String.valueOf(NetSpeed.getInstance().getNetSpeedValue());
    }

    /**
     * 冻结页面加载遮罩
     */
    @JavascriptInterface
    public void frozePageLoadCover() {
        // Called directly on the calling thread, as is notifyPageLoadDone below.
        mModuleHub.quickGet(TabLaunchingCover.class).froze();
    }

    /**
     * 通知启动图隐藏
     */
    @JavascriptInterface
    public void notifyPageLoadDone() {
        mModuleHub.quickGet(TabLaunchingCover.class).onPageLoadDone();
    }

    /**
     * 设置切换tab的启动图
     * @param url
     */
    @JavascriptInterface
    public void setTabSwitchingImage(final String url) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mModuleHub.quickGet(TabLaunchingCover.class).setTabSwitchingImage(url);
            }
        });
    }

    /**
     *  H5通知runtime 更新tabName这个tab的WebTitle
     */
    @JavascriptInterface
    public void updateTabWebTitle(final String tab_name, String title, String char_set) {
        // The charset match ignores case, so "GBK" and "gbk" both take this branch.
        if(char_set != null && char_set.toLowerCase().equals("gbk")) {
            try {
                // Re-encodes the title as GBK bytes and decodes those bytes as UTF-8. If GBK is
                // not supported, the exception is swallowed and the title passes through
                // unchanged.
                title = new String(title.getBytes("GBK"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        // A final copy is needed because title was reassigned above and the Runnable can only
        // capture final locals.
        final String title_final = title;
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // An unknown tab name returns null and the update is dropped.
                PageTab tab = mModuleHub.quickGet(PageTabsManager.class).getPageTab(tab_name);
                if(tab!=null) {
                    tab.setWebTitle(title_final);
                }
            }
        });
    }

    /**
     * 模拟一个点击事件，位置来自前端传入
     *
     * @param pos_percent_x     触屏X坐标（百分比形式）
     * @param pos_percent_y     触屏Y坐标（百分比形式）
     */
    @JavascriptInterface
    public void simulateTapEvent(final double pos_percent_x, final double pos_percent_y) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
                // The fractions are multiplied straight onto the screen size and truncated. On a
                // 1920x1080 screen, (0.5, 0.25) taps at (960, 270). A value of 50 would land far
                // off screen, since no range is enforced.
                int x = (int)(screen_info.ScreenWidth * pos_percent_x);
                int y = (int)(screen_info.ScreenHeight * pos_percent_y);
                mModuleHub.quickGet(TouchDispatcher.class).tapOnPosition(x, y);
            }
        });
    }

    /**
     * 打印一个时间戳
     *
     * @param message   时间戳关联的log信息
     */
    @JavascriptInterface
    public void printDebugTimeStamp(String message){
        mModuleHub.quickGet(DebugHelper.class).printDebugTimeStamp(message);
    }

    /**
     * 显示/隐藏视频遮挡面板
     *
     * @param to_show   true/false
     */
    @JavascriptInterface
    public void debugShowHideShellView(final boolean to_show){
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The helper is looked up at run time from the current content view core, so it
                // belongs to whichever view is current when the post runs.
                MediaPlayerBridge.MediaPlayerBridgeHelper helper = mModuleHub.quickGet(ContentViewProxy.class)
                        .getContentViewCore().getMediaPlayerBridgeHelper();
                helper.showHideShellView(to_show);
            }
        });
    }

    /**
     * 获取内存信息
     *
     * @return  JSON字符串
     *      VmPeak  5094
     *      VmSize  5059
     *      VmLck  0
     *      VmPin  0
     *      VmHWM  1960
     *      VmRSS  1960
     *      VmData  1152
     *      VmStk  136
     *      VmExe  356
     *      VmLib  156
     *      VmPTE  18664
     *      VmSwap  0
     *      q2k_rss  1153
     */
    @JavascriptInterface
    public String debugGetMemoryInfo(){
        return SystemInfo.getMemoryInfo(mContext);
    }

    /**
     * 获取系统内存使用信息
     *
     * @return  JSON字符串
     *      summary  0
     *      total_mem  900644
     *      used_mem  871716
     *      act_mem  675096
     *      ina_mem  114240
     *      free  24712
     *      avail_mem  137872
     */
    @JavascriptInterface
    public String debugGetMemoryUsage(){
        return SystemInfo.getMemoryUsage(mContext);
    }

    /**
     * 获取浏览器运行时长
     */
    @JavascriptInterface
    public String debugGetBrowserLifeTime() {
        // The lifetime is divided by 1000.0, so 12345 becomes "12.345 seconds".
        double lt = ((float)StartTimes.instance(mContext).getLifeTime())/1000.0;
        return lt + " seconds";
    }

    /**
     * 打印内存信息
     *
     * @param message   打印到目标位置的说明
     */
    @JavascriptInterface
    public void printMemoryInfo(String message){
        mModuleHub.quickGet(DebugHelper.class).printMemoryInfo(message);
    }

    /**
     * 打印系统内存使用信息
     *
     * @param message   打印到目标位置的说明
     */
    @JavascriptInterface
    public void printMemoryUsage(String message){
        mModuleHub.quickGet(DebugHelper.class).printMemoryUsage(message);
    }

    /**
     * 下载devtools的资源
     */
    @JavascriptInterface
    public void downloadDevtoolsResources() {
        mModuleHub.quickGet(BrowserExtension.class).downloadDevtoolsResources();
    }

    /**
     * 配置浏览器来支持加载自定义字体
     *
     * @param config_json           字体配置
     * @param callback_funcname     完成回调
     */
    @JavascriptInterface
    public void appendCustomFonts(String config_json, String callback_funcname) {
        if(callback_funcname == null) {
            // A null callback is replaced with a no-op JS function expression, so the font module
            // always gets something it can invoke with (errcode, errstr).
            callback_funcname = "(function(errcode, errstr){})";
        }
        mModuleHub.quickGet(BrowserExtension.class).configCustomFonts(config_json, callback_funcname);
    }

    /**
     * 获取h5 parser的token
     */
    @JavascriptInterface
    public String getParserToken(String src_token) {
        return mModuleHub.quickGet(ContentViewProxy.class).getContentViewCore().getParserToken(src_token);
    }

    /**
     * 获取网络速度
     *
     * @return  JSON字符串
     *      minspeed  10.485
     *      maxspeed  0
     */
    @JavascriptInterface
    public String getInternetSpeed() {
        // Each one-element FloatBuffer acts as an out-parameter that getNetSpeed fills at index 0.
        FloatBuffer minspeed = FloatBuffer.allocate(1);
        FloatBuffer maxspeed = FloatBuffer.allocate(1);
        QCastNetSpeedMeasure.getNetSpeed(mContext, minspeed, maxspeed);
        JSONObject speed_info = new JSONObject();
        try {
            // Rounded half-up to three decimals, so 10.48537 becomes 10.485.
            double speed = new BigDecimal(minspeed.get(0)).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
            speed_info.put("minspeed", speed);
            speed = new BigDecimal(maxspeed.get(0)).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
            speed_info.put("maxspeed", speed);
        } catch (JSONException e) {
            // On failure the keys already added are kept, and the object is still returned as a
            // string.
            Log.e(TAG, "failed to set speed info to json.");
        }
        return speed_info.toString();
    }

    /**
     * 在console输出logcat
     *
     * @param line_count    要输出的行数
     * @param arg           要输出的过滤条件
     */
    @JavascriptInterface
    public void printLogCat(int line_count, String arg) {
        ContentViewProxy contentview_proxy = mModuleHub.quickGet(ContentViewProxy.class);
        Process process;
        try {
            // The command is passed as an argument array, not through a shell, so each filter word
            // reaches logcat as one argument.
            List<String> command = new ArrayList<>();
            command.add("logcat");
            // -d dumps the buffer and exits, so the read loop below ends. -t limits the output to
            // the last line_count lines.
            command.add("-d");
            command.add("-t");
            command.add(String.valueOf(line_count));
            // everything after "--" is read by logcat as a filter spec
            command.add("--");
            if (arg != null && !arg.trim().isEmpty()) {
                // Filters are split on runs of whitespace, so "ActivityManager:I  *:S" becomes two
                // specs. A null or blank arg adds none.
                for (String filter : arg.trim().split("\\s+")) {
                    command.add(filter);
                }
            }
            process = Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line;
            // Each logcat line becomes its own console.log call in the page, sent through the
            // content view proxy fetched above.
            while ((line=bufferedReader.readLine()) != null) {
                // quote the line so log content cannot break out of the JS string
                contentview_proxy.evaluateJavaScript("console.log(" + JSONObject.quote(line) + ");");
            }
            bufferedReader.close();
            process.destroy();
        } catch (IOException e) {
            // On an IOException the page console gets a fixed failure message instead of log
            // output.
            e.printStackTrace();
            contentview_proxy.evaluateJavaScript("console.log('Failed to get logcat');");
        }
    }

    @JavascriptInterface
    public void showStatics(final boolean value) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted, since it changes view visibility. updateStaticsFPS and staticsVisibility
                // below call the same view directly on the calling thread.
                mModuleHub.quickGet(StatisticsLayoutView.class).showStatics(value);
            }
        });
    }

    @JavascriptInterface
    public void updateStaticsFPS(final float fps) {
        mModuleHub.quickGet(StatisticsLayoutView.class).updateStaticsFPS(fps);
    }

    @JavascriptInterface
    public boolean staticsVisibility() {
        return mModuleHub.quickGet(StatisticsLayoutView.class).getStaticsVisibility();
    }

    /**
     * Filled once in the constructor and never refreshed, so getMemoryTotal always reports the
     * value read at construction.
     */
    private long mMemoryTotal = 0;
    public RuntimeJavascriptBridge(Context ctx, ModuleHub hub){
        mContext = ctx;
        mModuleHub = hub;
        mMemoryTotal = SystemInfo.getTotalMemory(mContext);
    }

    private Context mContext;
    private ModuleHub mModuleHub;
    /**
     * Bound to the main looper. Every posted Runnable in this class runs there, in posting order.
     */
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private static final String TAG = "RuntimeJavascriptBridge";
    /**
     * Flips to true on the first indicateHomePageLoadDone and is never reset.
     */
    boolean mIsHomePageLoaded = false;

}
