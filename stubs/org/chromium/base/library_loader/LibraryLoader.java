// Stand-in for the content shell's native library loader: there is no native library here, the
// path is only kept.
package org.chromium.base.library_loader;

public class LibraryLoader {
    private static String sContentShellLibraryPath;

    public static void setContentShellLibraryPath(String path) {
        sContentShellLibraryPath = path;
    }
}
