package org.chromium.caster_receiver_apk.SubModule;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.seldanix.service_client.CastLinkerReceiverPin;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gestures from the phone on the channel "RGRn", each a JSON object: {"type":"tap","x":fx,"y":fy}
 * touches the page at that fraction of its size, {"type":"move","dx":px,"dy":px} moves the page's
 * pointer. The same gestures can come over the direct socket, through getDirectControlClient().
 */
public class RemoteGuestureReceiver extends CastLinkerReceiverPin implements ContentViewProxy.CoreChangedListener {
    private static final String TAG = "RemoteGuestureReceiver";
    private static final String SOCKET_PAIR_ID = "RGRn";

    /** Applies gestures to the page that shows. */
    public class DirectControlClient {
        /**
         * -1 means the pointer is not yet placed on the page that shows; the first move() then
         * starts it in the middle.
         */
        private int mPointerX = -1;
        private int mPointerY = -1;

        /**
         * A missing page view drops the gesture. A JSON error or a missing field is logged and
         * dropped, because getString, getDouble and getInt throw JSONException.
         */
        public void apply(String gesture_json) {
            View page = mContentViewProxy.getContentView();
            if (page == null) {
                return;
            }
            try {
                JSONObject gesture = new JSONObject(gesture_json);
                String type = gesture.getString("type");
                if ("tap".equals(type)) {
                    // x and y are fractions of the view's size: x=0.5 on a 1280-wide view taps at
                    // 640.
                    tap(page, (float) (gesture.getDouble("x") * page.getWidth()),
                            (float) (gesture.getDouble("y") * page.getHeight()));
                } else if ("move".equals(type)) {
                    move(page, gesture.getInt("dx"), gesture.getInt("dy"));
                } else {
                    Log.w(TAG, "apply(): unknown gesture " + type);
                }
            } catch (JSONException e) {
                Log.e(TAG, "apply(): not a gesture: " + gesture_json);
            }
        }

        private void tap(View page, float x, float y) {
            long now = SystemClock.uptimeMillis();
            // Down and up share one down time, so the view sees them as one gesture; the up is
            // stamped 50 ms later.
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
            MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
            page.dispatchTouchEvent(down);
            page.dispatchTouchEvent(up);
            // Events from obtain() come from a pool, so both are recycled, and only after both
            // dispatches.
            down.recycle();
            up.recycle();
        }

        private void move(View page, int dx, int dy) {
            if (mPointerX < 0) {
                mPointerX = page.getWidth() / 2;
                mPointerY = page.getHeight() / 2;
            }
            // The pointer is clamped to [0, width] and [0, height]: from 640 with dx=1000 on a
            // 1280-wide view it stops at 1280. The raw dx and dy still go to moveMouse.
            mPointerX = Math.max(0, Math.min(page.getWidth(), mPointerX + dx));
            mPointerY = Math.max(0, Math.min(page.getHeight(), mPointerY + dy));
            ContentViewCore core = mContentViewProxy.getContentViewCore();
            // Without a core the position is still kept, so the next move goes on from it.
            if (core != null) {
                core.getCustomGuestureReceiver().moveMouse(System.currentTimeMillis(), mPointerX, mPointerY, dx, dy);
            }
        }

        void reset() {
            mPointerX = -1;
            mPointerY = -1;
        }
    }

    private final ContentViewProxy mContentViewProxy;
    private final DirectControlClient mDirectControlClient = new DirectControlClient();

    public RemoteGuestureReceiver(TvMainActivity activity, ContentViewProxy content_view_proxy) {
        super(activity, SOCKET_PAIR_ID);
        mContentViewProxy = content_view_proxy;
    }

    public DirectControlClient getDirectControlClient() {
        return mDirectControlClient;
    }

    /** Another page shows: its pointer starts in the middle. */
    @Override
    public void onCoreChanged(ContentViewCore old_core, ContentViewCore new_core) {
        // The kept position belongs to the old page, so it is cleared.
        mDirectControlClient.reset();
    }

    @Override
    protected void onMessage(String message) {
        mDirectControlClient.apply(message);
    }
}
