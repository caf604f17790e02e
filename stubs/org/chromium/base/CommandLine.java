// Stand-in for the content shell's command line: it keeps the switches the app appends and the
// native command line that later renderers start with.
package org.chromium.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandLine {
    private static CommandLine sInstance;

    private final List<String> mArgs = new ArrayList<String>();

    public static synchronized void init(String[] args) {
        sInstance = new CommandLine();
        if (args != null) {
            sInstance.mArgs.addAll(Arrays.asList(args));
        }
    }

    public static synchronized CommandLine getInstance() {
        return sInstance;
    }

    public synchronized void appendSwitchesAndArguments(String[] array) {
        for (String arg : array) {
            if (!arg.isEmpty()) {
                mArgs.add(arg);
            }
        }
    }

    public void appendSwitch(String switch_string) {
        appendSwitchWithValue(switch_string, null);
    }

    public synchronized void appendSwitchWithValue(String switch_string, String value) {
        String arg = switch_string.startsWith("--") ? switch_string : "--" + switch_string;
        mArgs.add(value == null ? arg : arg + "=" + value);
    }

    public synchronized String getNativeCommandLineString() {
        return String.join(" ", mArgs);
    }

    public synchronized void resetNativeCommandLineFromJavaArray(String[] array) {
        mArgs.clear();
        appendSwitchesAndArguments(array);
    }
}
