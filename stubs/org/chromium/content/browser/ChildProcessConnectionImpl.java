// Stand-in for the content shell's child process connection: in plug-in mode the host's apk and
// native library path are kept for the child processes, which the stand-in never starts.
package org.chromium.content.browser;

public class ChildProcessConnectionImpl {
    private static String sPluginApkPath;
    private static String sPluginSoLibPath;

    public static void usePluginProxyService(String apk_path, String so_lib_path) {
        sPluginApkPath = apk_path;
        sPluginSoLibPath = so_lib_path;
    }
}
