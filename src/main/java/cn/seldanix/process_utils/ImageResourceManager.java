package cn.seldanix.process_utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Loads images into container views on demand and frees them when they are unloaded, so that big
 * bitmaps only take memory while they show. Each loaded image is the container's only child, an
 * ImageView.
 */
public class ImageResourceManager {
    private static final String TAG = "ImageResourceManager";

    private static ImageResourceManager sInstance = null;

    /** Makes the manager early; loads run on the thread that asks for them. */
    public static void initial(Activity activity, Handler main_thread_handler) {
        // The activity and handler are not kept; this only creates the instance.
        getInstance();
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized ImageResourceManager getInstance() {
        if (sInstance == null) {
            sInstance = new ImageResourceManager();
        }
        return sInstance;
    }

    public void loadImage(FrameLayout container, int res_id) {
        Bitmap bitmap = BitmapFactory.decodeResource(container.getResources(), res_id);
        loadImageFromBitmap(container, bitmap);
    }

    public void loadImageFromFile(FrameLayout container, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Log.e(TAG, "loadImageFromFile(): can't decode " + path);
            return;
        }
        loadImageFromBitmap(container, bitmap);
    }

    public void loadImageFromBitmap(FrameLayout container, Bitmap bitmap) {
        ImageView image_view = new ImageView(container.getContext());
        // FIT_XY stretches to the container without keeping the aspect ratio.
        image_view.setScaleType(ImageView.ScaleType.FIT_XY);
        image_view.setImageBitmap(bitmap);
        // Bitmaps always fill the container; only animations can keep their own size.
        showOnly(container, image_view, true);
    }

    /**
     * Shows a frame animation; fill_container stretches it over the container, otherwise it keeps
     * its size in the centre.
     */
    public void loadAnimationImage(FrameLayout container, int anim_res_id, boolean fill_container) {
        ImageView image_view = new ImageView(container.getContext());
        image_view.setScaleType(fill_container ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER);
        image_view.setImageResource(anim_res_id);
        showOnly(container, image_view, fill_container);
    }

    public void unloadAnimationImage(FrameLayout container) {
        // The drawable is read before removeAllViews, since afterwards the container has no child
        // to read it from.
        Drawable drawable = firstImage(container);
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
        // Frames of the animation are not recycled here.
        container.removeAllViews();
    }

    /** Removes the image and recycles its bitmap. */
    public void unloadImage(FrameLayout container) {
        // Read before the views are removed, for the same reason as in unloadAnimationImage.
        Drawable drawable = firstImage(container);
        container.removeAllViews();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // Skips a bitmap that is already recycled, as when the same bitmap was shown in two
            // containers. Any other view still showing it can no longer draw it, which is why
            // unloadImageWithoutRecycle exists.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /** Removes the image but leaves its bitmap alone, for a bitmap still used elsewhere. */
    public void unloadImageWithoutRecycle(FrameLayout container) {
        container.removeAllViews();
    }

    private static Drawable firstImage(FrameLayout container) {
        // Only the first child is looked at, matching the single ImageView that showOnly adds; any
        // other child gives null, so nothing is stopped or recycled.
        if (container.getChildCount() > 0 && container.getChildAt(0) instanceof ImageView) {
            return ((ImageView) container.getChildAt(0)).getDrawable();
        }
        return null;
    }

    private static void showOnly(FrameLayout container, ImageView image_view, boolean fill_container) {
        // The previous image is dropped without recycling its bitmap; to free it, unload first.
        container.removeAllViews();
        int size = fill_container ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT;
        // Gravity.CENTER only matters with WRAP_CONTENT; MATCH_PARENT fills the container anyway.
        container.addView(image_view, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
    }
}
