package com.seldanix.service_client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

/**
 * The link service as the bridge SDK sees it: through the framework's IInterface, since the dex
 * knows none of this client's classes.
 */
public class MainServiceBridge implements IInterface {
    private static final String TAG = "MainServiceBridge";

    /**
     * Every asBinder() call is a remote call that fetches the binder anew.
     */
    private final ICastLinkerServiceProxy mService;

    public MainServiceBridge(ICastLinkerServiceProxy service) {
        mService = service;
    }

    /** The service's binder for the bridge, or null when the service is gone. */
    @Override
    public IBinder asBinder() {
        try {
            return mService.getICastLinkerService();
        } catch (RemoteException e) {
            Log.e(TAG, "asBinder(): the service is gone");
            return null;
        }
    }
}
