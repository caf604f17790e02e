/*
 * Root view of the receiver UI that sends every key event through a fixed chain, logging each
 * step. On construction it also starts the shared IdleReboot timer, and every key press then
 * reports activity to that timer. Each key passes through the KeyboardDispatcher's early pass,
 * then normal FrameLayout dispatch to the child views, then the dispatcher's late pass. Each stage
 * runs only when the one before it returned false. Touch and generic motion events are only logged
 * and handed to FrameLayout.
 */
package org.chromium.caster_receiver_apk;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.seldanix.h5runtime.RuntimeProxy;
import com.ryg.dynamicload.DLBasePluginActivity;

import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;

public class RootFrameLayout extends FrameLayout{
    private static final String TAG = "RootFrameLayout";
    private TvMainActivity mTvMainActivity;
    private RuntimeProxy mRuntimeProxy;

    public RootFrameLayout(Context context){
        super(context);
        mTvMainActivity = (TvMainActivity)DLBasePluginActivity.getPluginActivityFromContext(context);
        mRuntimeProxy = mTvMainActivity.getRuntimeProxy();
        IdleReboot idle_reboot = IdleReboot.getInstance(mTvMainActivity);
        // The timeout works out to 4 * 3,600,000 = 14,400,000 ms, which is four hours.
        idle_reboot.setTimeoutMSec(4 * 60 * 60 * 1000);
        idle_reboot.start();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        Log.i(TAG, "dispatchKeyEvent(): code="+event.getKeyCode()+" action="+event.getAction());
        // Every key counts as user activity, even one later swallowed because no dispatcher is
        // registered.
        IdleReboot.getInstance(mTvMainActivity).keystroke();
        if (!mTvMainActivity.hasModule("InputHelper", KeyboardDispatcher.class)){
            // With no KeyboardDispatcher under "InputHelper", the key is reported as consumed, so
            // neither the child views nor the activity receive it.
            return true;
        }

        // escape is handled as back
        if (event.getKeyCode()==KeyEvent.KEYCODE_ESCAPE){
            // The rebuilt event keeps only the action and the back key code; repeat count, meta
            // state and timing from the original are not carried over.
            event = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK);
        }

        KeyboardDispatcher dispatcher = mTvMainActivity.quickGet(KeyboardDispatcher.class);
        // intercept pre' dispatch
        boolean ret = dispatcher.dispatchKeyEventEarly(event);
        if (!ret){
            // if un-processed by pre' processor, dispatch to superclass
            ret = super.dispatchKeyEvent(event);
            Log.i(TAG, "dispatchKeyEvent(): super.dispatched ret=" + ret);
            if (!ret)
                ret = mTvMainActivity.quickGet(KeyboardDispatcher.class).dispatchKeyEvent(event);
        }
        return ret;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        Log.i(TAG, "dispatchTouchEvent()");
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev){
        Log.i(TAG, "dispatchGenericMotionEvent()");
        return super.dispatchGenericMotionEvent(ev);
    }
}
