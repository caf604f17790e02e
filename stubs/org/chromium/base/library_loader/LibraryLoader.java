// Stand-in for the content shell's native library loader: there is no native library here; the
// folder of the engine's libraries (the host's in plug-in mode) is only kept.
package org.chromium.base.library_loader;

public class LibraryLoader {
    private static String sContentShellLibraryPath;

    public static void setContentShellLibraryPath(String path) {
        sContentShellLibraryPath = path;
    }

    /** The folder that the engine's native libraries are loaded from, or null when not set. */
    public static String getContentShellLibraryPath() {
        return sContentShellLibraryPath;
    }
}
