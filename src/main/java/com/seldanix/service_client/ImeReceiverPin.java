package com.seldanix.service_client;

import android.content.Context;
import android.util.Log;

/**
 * The phone's typing channel: while the phone's keyboard is open ("show") the TV shows that the
 * user types on the phone, until the phone closes it ("hide") or goes away.
 */
public class ImeReceiverPin extends CastLinkerReceiverPin {
    private static final String TAG = "ImeReceiverPin";
    /**
     * The phone side must use the same channel id.
     */
    private static final String SOCKET_PAIR_ID = "IMEn";

    public interface ImeViewControl {
        void showView();

        void hideView();

        boolean isShowing();
    }

    private static ImeReceiverPin sInstance = null;
    private ImeViewControl mImeViewControl = null;

    private ImeReceiverPin(Context context) {
        super(context, SOCKET_PAIR_ID);
    }

    /**
     * One pin per process, so the "IMEn" channel is attached once.
     */
    public static synchronized ImeReceiverPin getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImeReceiverPin(context);
        }
        return sInstance;
    }

    /**
     * Until set, messages are only logged and a disconnect does nothing.
     */
    public void setImeControlView(ImeViewControl ime_view_control) {
        mImeViewControl = ime_view_control;
    }

    @Override
    protected void onDisconnect() {
        hide();
    }

    @Override
    protected void onMessage(String message) {
        if (mImeViewControl == null) {
            Log.w(TAG, "onMessage(): no view to show the phone's typing in");
        } else if ("show".equals(message)) {
            // A repeated "show" is harmless. Any message other than "show" or "hide" is ignored.
            if (!mImeViewControl.isShowing()) {
                mImeViewControl.showView();
            }
        } else if ("hide".equals(message)) {
            hide();
        }
    }

    private void hide() {
        if (mImeViewControl != null && mImeViewControl.isShowing()) {
            mImeViewControl.hideView();
        }
    }
}
