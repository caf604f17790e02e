// Stand-in for the content shell's child process launcher: the stand-in engine starts no renderer
// processes, so there are no child pids.
package org.chromium.content.browser;

public class ChildProcessLauncher {
    public static Object[] getConnectionPids() {
        return new Object[0];
    }
}
