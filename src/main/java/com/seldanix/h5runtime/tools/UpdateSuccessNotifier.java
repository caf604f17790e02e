/*
 * Runnable that, when run, passes hasNewVersion to callbacks.onSuccess, and does nothing if
 * callbacks is null.
 */
package com.seldanix.h5runtime.tools;

class UpdateSuccessNotifier implements Runnable {

    final boolean hasNewVersion;
    final LocalJs owner;
    final LocalJs.UpdateCallbacks callbacks;

    UpdateSuccessNotifier(LocalJs js, LocalJs.UpdateCallbacks callbacks, boolean hasNewVersion) {
        owner = js;
        this.callbacks = callbacks;
        this.hasNewVersion = hasNewVersion;
    }

    @Override
    public void run() {
        if (callbacks != null) {
            callbacks.onSuccess(hasNewVersion);
        }
    }
}
