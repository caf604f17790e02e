package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells whether the TV's own on-screen keyboard covers part of the view: it does when the view's
 * visible part is less than three quarters of its height.
 */
public class NativeImeVisibleSensor {
    private static final String TAG = "NativeImeVisibleSensor";

    private boolean mImeVisible = false;

    public NativeImeVisibleSensor(final View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                view.getWindowVisibleDisplayFrame(visible);
                // E.g. a height of 1080 sets the mark at 810, so a visible frame of 600 counts as
                // covered. Height 0, before layout, counts as not covered.
                boolean ime_visible = view.getHeight() > 0 && visible.height() < view.getHeight() * 3 / 4;
                // Logged only when the state changes.
                if (ime_visible != mImeVisible) {
                    mImeVisible = ime_visible;
                    Log.i(TAG, "onGlobalLayout(): on-screen keyboard " + (ime_visible ? "shown" : "hidden"));
                }
            }
        });
    }
}
