package cn.seldanix.process_utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen size of the browser container, memory, device name and address of this device.
 */
public class SystemInfo {
    private static final String TAG = "SystemInfo";

    public static class ScreenInfo {
        public int ScreenWidth;
        public int ScreenHeight;
        public float DpiScale;
        public float SpScale;
        public boolean isReady;
    }

    private static ScreenInfo sScreenInfo = null;

    /**
     * Measures the screen from the container that shows the browser: its size once it is laid
     * out, the display's size until then.
     */
    public static void measureScreen(Context context, final FrameLayout container) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final ScreenInfo info = new ScreenInfo();
        // Before layout the container reports 0, so the display's full size stands in.
        info.ScreenWidth = container.getWidth() > 0 ? container.getWidth() : metrics.widthPixels;
        info.ScreenHeight = container.getHeight() > 0 ? container.getHeight() : metrics.heightPixels;
        info.DpiScale = metrics.density;
        info.SpScale = metrics.scaledDensity;
        // isReady is set even when the sizes come from the display rather than the container.
        info.isReady = true;
        sScreenInfo = info;
        // The listener updates the same object that getScreenInfo hands out, so holders see the
        // new size without calling again. Each call adds another listener to the container.
        container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                    int old_left, int old_top, int old_right, int old_bottom) {
                // A zero-size layout, such as one while the view is hidden, keeps the last size.
                if (right > left && bottom > top) {
                    info.ScreenWidth = right - left;
                    info.ScreenHeight = bottom - top;
                }
            }
        });
    }

    /** The measured screen, or null before measureScreen. */
    public static ScreenInfo getScreenInfo() {
        return sScreenInfo;
    }

    public static String getSystemDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** Memory available to apps, in MB. */
    public static long getAvailMemory(Context context) {
        // Bytes to MB with the remainder dropped; 1,610,612,736 bytes gives 1536.
        return memoryInfo(context).availMem / (1024 * 1024);
    }

    /** All memory of the device, in bytes. */
    public static long getTotalMemory(Context context) {
        // In bytes, unlike getAvailMemory, which returns MB.
        return memoryInfo(context).totalMem;
    }

    /** The Vm* lines of this process's status, in kB, as JSON. */
    public static String getMemoryInfo(Context context) {
        return procFileAsJson("/proc/self/status", "Vm");
    }

    /** The system's memory use from /proc/meminfo, in kB, as JSON. */
    public static String getMemoryUsage(Context context) {
        // An empty prefix keeps every line.
        return procFileAsJson("/proc/meminfo", "");
    }

    /** The first address of a network interface that is up, IPv4 or IPv6; "" when there is none. */
    public static String getIPAddress(boolean ipv4) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (ipv4 ? address instanceof Inet4Address : address instanceof Inet6Address) {
                        // The first match in the order the interfaces are listed wins.
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "getIPAddress(): " + e);
        }
        return "";
    }

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    /** Lines "Name:   123 kB" whose name starts with prefix, as {"Name": 123}. */
    private static String procFileAsJson(String path, String prefix) {
        JSONObject json = new JSONObject();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Splitting on colons and whitespace turns "VmRSS:   1234 kB" into ["VmRSS",
                    // "1234", "kB"], so fields[1] is the number.
                    String[] fields = line.split("[:\\s]+");
                    if (fields.length >= 2 && fields[0].startsWith(prefix)) {
                        try {
                            // A repeated name overwrites the earlier value.
                            json.put(fields[0], Long.parseLong(fields[1]));
                        } catch (NumberFormatException e) {
                            // not a numeric line
                        }
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "procFileAsJson(): can't read " + path);
        } catch (JSONException e) {
            Log.e(TAG, "procFileAsJson(): can't read " + path);
        }
        // After a read error, the lines parsed so far are still returned; a file that can't be
        // opened gives "{}".
        return json.toString();
    }
}
