package cn.seldanix.dyload_common.control_manager;

/**
 * The processor of the launcher, when it runs in this process; null otherwise (the core started on
 * its own has no launcher or loader beside it).
 */
public class SeldaNixLauncherCtrlMgr {
    /**
     * Both accessors lock on the class, so a processor set on one thread is seen on every other
     * thread.
     */
    private static ControlManagerProcessor sProcessor = null;

    public static synchronized ControlManagerProcessor getProcessor() {
        return sProcessor;
    }

    public static synchronized void setProcessor(ControlManagerProcessor processor) {
        sProcessor = processor;
    }
}
