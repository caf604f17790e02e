package cn.seldanix.seldanix_core.multiplets;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The crash reporter of the core: an uncaught exception is written to the crash dumps folder before
 * the process goes down.
 */
public class BreakpadDup {
    private static final String TAG = "BreakpadDup";
    private static boolean sEnabled = false;

    /** Returns whether crashes are reported; the dumps folder must exist. */
    public static synchronized boolean enableCrashReporter(Context context, boolean enable) {
        final File dump_dir = new File(DyLoadConstantsDup.getBreakpadCrashDumpsDir(context));
        if (!enable || !dump_dir.isDirectory()) {
            return false;
        }
        if (!sEnabled) {
            sEnabled = true;
            // The earlier handler is kept and called after the dump, so the platform's own crash
            // handling still ends the process.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable error) {
                    writeDump(dump_dir, thread, error);
                    if (previous != null) {
                        previous.uncaughtException(thread, error);
                    }
                }
            });
        }
        return true;
    }

    private static void writeDump(File dump_dir, Thread thread, Throwable error) {
        // One file per crash, named by the time in milliseconds.
        File dump = new File(dump_dir, "crash-" + System.currentTimeMillis() + ".txt");
        try {
            PrintWriter out = new PrintWriter(new FileWriter(dump));
            try {
                out.println("thread: " + thread.getName());
                error.printStackTrace(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed write is only logged, so the earlier handler is still reached.
            Log.e(TAG, "writeDump(): can't write " + dump);
        }
    }
}
