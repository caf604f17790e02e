// Stand-in for the content shell's media player bridge: the stand-in plays no video, its helper
// shows or hides the shell view above the video layer.
package org.chromium.media;

import android.view.View;

public class MediaPlayerBridge {
    public static class MediaPlayerBridgeHelper {
        private final View mShellView;

        public MediaPlayerBridgeHelper(View shell_view) {
            mShellView = shell_view;
        }

        public void showHideShellView(boolean to_show) {
            mShellView.setVisibility(to_show ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
