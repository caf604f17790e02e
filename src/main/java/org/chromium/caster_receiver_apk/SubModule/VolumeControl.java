package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.JavascriptInterface;

/**
 * The TV's volume as pages see it, as jVolumeController: the music stream's volume.
 */
public class VolumeControl {
    private static final String TAG = "VolumeControl";

    private final AudioManager mAudioManager;

    public VolumeControl(TvMainActivity activity) {
        // The audio service is taken from the actual activity's context.
        mAudioManager = (AudioManager) activity.getActualActivity().getSystemService(Context.AUDIO_SERVICE);
    }

    @JavascriptInterface
    public int getVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @JavascriptInterface
    public int getMaxVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @JavascriptInterface
    public void setVolume(int volume) {
        Log.d(TAG, "setVolume(): volume=" + volume);
        // The volume ranges over 0..getMaxVolume(). FLAG_SHOW_UI shows the system's volume bar.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
    }
}
