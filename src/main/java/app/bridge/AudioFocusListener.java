package app.bridge;

import android.media.AudioManager;

import com.quavilor.app.MainActivity;
import com.quavilor.app.XprsApplication;

import collections.MapUtils;

import data.KeyValue;

import m1.i_2;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // pause playback on transient or permanent focus loss
        if (focusChange == -2 || focusChange == -1) {
            // Any failure is swallowed, so this focus callback never throws back into
            // AudioManager.
            try {
                XprsApplication xprsApplication = XprsApplication.instance;
                i_2 channel = XprsApplication.channel;
                // The application channel wins over the activity one; with neither attached, the
                // pause is dropped.
                if (channel == null) {
                    channel = MainActivity.channel;
                }
                if (channel != null) {
                    channel.a("media.action", MapUtils.singletonMap(new KeyValue("action", "pause")), null);
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
