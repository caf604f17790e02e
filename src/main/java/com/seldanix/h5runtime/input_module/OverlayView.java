/*
 * Draws a cursor bitmap on top of other views at a stored screen position. The constructor picks
 * one of two arrow drawables by screen width in density-independent pixels. Update stores the
 * position and ShowCursor switches drawing on or off; both take effect on the next onDraw. onDraw
 * re-reads the display metrics and either draws the arrow offset so the pointer sits 27% into it,
 * or draws a half-turned copy offset by 73% when the point is near the bottom or right edge.
 */
package com.seldanix.h5runtime.input_module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.seldanix.h5runtime.resource.R;

class OverlayView extends ViewGroup {
    private static final String TAG = "OverlayView";
    public int mPointX = 0;
    public int mPointY = 0;


    public int mPointW = 0;
    public int mPointH = 0;
    private int mScreenWidth;
    private int mScreenHeight;
    private float mDpiScale;
    int mNewDrawWidth;
    int mNewDrawHeight;
    Bitmap mPointBitmap;
    boolean mShowCursor;

    public OverlayView(Context context) {
        super(context);
        // A view group skips onDraw unless told it draws.
        setWillNotDraw(false);

        InitScreenInfo();
        // Width is converted to density-independent pixels before the test, e.g. 1080 px at
        // density 3.0 gives 360, below 1000, so arrow_38 is loaded.
        if (mScreenWidth / mDpiScale < 1000) {
            mPointBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_38);
        } else {
            mPointBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow);
        }
        mPointW = mPointBitmap.getWidth();
        mPointH = mPointBitmap.getHeight();
    }

    public void Update(int nx, int ny) {
        mPointX = nx;
        mPointY = ny;
        Log.d(TAG, "Update x=" + nx + " y=" + ny + " time=" + System.currentTimeMillis());
    }

    public void ShowCursor(boolean status) {
        mShowCursor = status;
    }

    public boolean isCursorShown() {
        return mShowCursor;
    }

    /**
     * Also runs on every draw, so the size and density used there are the current display metrics.
     */
    public void InitScreenInfo() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenHeight = dm.heightPixels;
        mScreenWidth = dm.widthPixels;

        mDpiScale = dm.density;
        Log.d(TAG, "wlw:mScreenWidth/mDpiScale=" + mScreenWidth / mDpiScale);
    }


    /**
     * No children are positioned; the view only paints its own bitmap in onDraw.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that reaches this view.
        return true;
    }

    public int getCursorWidth() {
        return mPointW;
    }

    public int getCursorHeight() {
        return mPointH;
    }


    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // The normal branch needs Y above a bottom band two thirds of the bitmap high, and X left
        // of a similar right band or Y inside the top band. For example, a 60 px bitmap gives a 40
        // px band, so on a 1080x1920 screen the point (1050, 500) fails the X test and is not in
        // the top band, and it takes the rotated branch.
        InitScreenInfo();
        // Near the bottom or right screen edge the cursor is drawn rotated by 180 degrees so it stays visible
        if (mScreenHeight - (mPointBitmap.getHeight() * 2 / 3) > mPointY &&
                (mPointX < (mScreenWidth - ((mPointBitmap.getWidth() * 2 / 3)))
                        || mPointY < (mPointBitmap.getHeight() * 2 / 3))
                ) {

            // The draw origin is pulled up and left by 27% of the bitmap, truncated: 60 px gives
            // 16.
            double newDrawWidth = mPointBitmap.getWidth() * (0.27);
            Log.d(TAG, "wmr:cursor_service.getCursorWidth() *(0.27)= " + newDrawWidth);
            mNewDrawWidth = (int) newDrawWidth;
            double newDrawHeight = mPointBitmap.getHeight() * (0.27);
            mNewDrawHeight = (int) newDrawHeight;

            // Offsets are computed even when hidden, so the stored draw size stays current.
            if (mShowCursor)
                canvas.drawBitmap(mPointBitmap, mPointX - mNewDrawWidth, mPointY - mNewDrawHeight, null);


        } else {
            Matrix matrix = new Matrix();
            matrix.postRotate(-180);

            // A half-turn maps a spot 27% into the bitmap to 73% in, so this offset keeps the same
            // part of the arrow on the pointer.
            double newDrawWidth = mPointBitmap.getWidth() * (0.73);
            Log.d(TAG, "wmr:cursor_service.getCursorWidth() *(0.73)= " + newDrawWidth);
            mNewDrawWidth = (int) newDrawWidth;
            double newDrawHeight = mPointBitmap.getHeight() * (0.73);
            mNewDrawHeight = (int) newDrawHeight;

            // A new rotated bitmap is created on each draw in this branch.
            Bitmap dstbmp = Bitmap.createBitmap(
                    mPointBitmap, 0, 0, mPointBitmap.getWidth(),
                    mPointBitmap.getHeight(), matrix, true
            );

            // Only this branch clamps the stored position to the screen size, and the clamped
            // values persist.
            if (mPointX > mScreenWidth) {
                mPointX = mScreenWidth;
            }
            if (mPointY > mScreenHeight) {
                mPointY = mScreenHeight;
            }
            if (mShowCursor)
                canvas.drawBitmap(dstbmp, mPointX - mNewDrawWidth, mPointY - mNewDrawHeight, null);
            Log.d(TAG, "wmrps:onDraw x=" + mPointX + " y=" + mPointY + " time=" + System.currentTimeMillis());
        }
    }
}
