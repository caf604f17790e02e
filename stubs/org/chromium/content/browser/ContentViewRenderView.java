// Stand-in for the content shell's render view. The stand-in composites nothing: when the shell
// manager shows another shell it reports the new window and then three swapped frames.
package org.chromium.content.browser;

import java.util.ArrayList;
import java.util.List;

public class ContentViewRenderView {
    public interface SwapListener {
        void onSwapBuffersCompleted();

        void onSetWindowToNewShell();
    }

    private final List<SwapListener> mSwapListeners = new ArrayList<SwapListener>();

    public void registerSwapListener(SwapListener listener) {
        if (!mSwapListeners.contains(listener)) {
            mSwapListeners.add(listener);
        }
    }

    public void unregisterSwapListener(SwapListener listener) {
        mSwapListeners.remove(listener);
    }

    public void onSetWindowToNewShell() {
        for (SwapListener listener : new ArrayList<SwapListener>(mSwapListeners)) {
            listener.onSetWindowToNewShell();
        }
    }

    public void onSwapBuffersCompleted() {
        for (SwapListener listener : new ArrayList<SwapListener>(mSwapListeners)) {
            listener.onSwapBuffersCompleted();
        }
    }
}
