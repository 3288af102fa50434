/*
 * Forwards audio focus loss to the Dart side as a media.action call with action pause. It looks
 * for the application's method channel first and falls back to the activity's channel.
 */
package app.bridge;

import android.media.AudioManager;

import com.quavilor.app.MainActivity;
import com.quavilor.app.XprsApplication;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // pause playback on transient or permanent focus loss
        if (focusChange == -2 || focusChange == -1) {
            // Every failure while sending is swallowed so the focus callback does not throw, and
            // with no channel on either side the event is dropped.
            try {
                XprsApplication xprsApplication = XprsApplication.instance;
                MethodChannel channel = XprsApplication.channel;
                if (channel == null) {
                    channel = MainActivity.channel;
                }
                if (channel != null) {
                    channel.invokeMethod("media.action", MapsKt.mapOf(new Pair("action", "pause")), null);
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
