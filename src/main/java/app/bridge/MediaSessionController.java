/*
 * A media session callback that turns play, pause and skip-to-next into media.action calls to Dart
 * when kind is 0; any other kind ignores them, and the other transport callbacks do nothing.
 * updatePlayback acts only while pendingUpdate is set. It clears the flag and removes handler
 * messages with what 1, then toggles from the session's current state: it pauses when playing with
 * pause allowed, or plays when not playing with play allowed.
 */
package app.bridge;

import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import com.quavilor.app.MainActivity;
import com.quavilor.app.XprsApplication;

import java.lang.ref.WeakReference;

public final class MediaSessionController extends MediaSessionCompat.Callback {
    public boolean pendingUpdate;
    public final int kind;
    public final Object lock;
    public WeakReference contextRef;

    public MediaSessionController(int kind) {
        this.kind = kind;
        this.lock = new Object();
        this.contextRef = new WeakReference<>(null);
    }

    public final void updatePlayback(MediaSessionCompat session, Handler handler) {
        if (this.pendingUpdate) {
            this.pendingUpdate = false;
            handler.removeMessages(1);
            PlaybackStateCompat state = session.getController().getPlaybackState();
            // A null state counts as no allowed actions and not playing, so neither toggle runs.
            long actions = state == null ? 0L : state.getActions();
            // state 3 means playing
            boolean isPlaying = state != null && state.getState() == 3;
            // canPlay needs a bit of 0x204 and canPause needs a bit of 0x202. For example, actions
            // 0x200 allows both, 0x004 allows only play, and 0x002 allows only pause.
            boolean canPlay = (0x204L & actions) != 0L;
            boolean canPause = (actions & 0x202L) != 0L;
            // Pause wins. A playing session with pause allowed returns right after onPause, and a
            // playing session without pause allowed does nothing.
            if (isPlaying && canPause) {
                onPause();
                return;
            }
            if (!isPlaying && canPlay) {
                onPlay();
            }
        }
    }

    public void onPlay() {
        switch (this.kind) {
            case 0:
                // Send failures are swallowed, and with no channel on the application or activity
                // the action is dropped.
                try {
                    XprsApplication xprsApplication = XprsApplication.instance;
                    MethodChannel channel = XprsApplication.channel;
                    if (channel == null) {
                        channel = MainActivity.channel;
                    }
                    if (channel != null) {
                        channel.invokeMethod("media.action", MapsKt.mapOf(new Pair("action", "play")), null);
                    }
                } catch (Throwable ignored) {
                }
                return;
            default:
                return;
        }
    }

    public void onPause() {
        switch (this.kind) {
            case 0:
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
                return;
            default:
                return;
        }
    }

    public void onSkipToNext() {
        switch (this.kind) {
            case 0:
                try {
                    XprsApplication xprsApplication = XprsApplication.instance;
                    MethodChannel channel = XprsApplication.channel;
                    if (channel == null) {
                        channel = MainActivity.channel;
                    }
                    if (channel != null) {
                        channel.invokeMethod("media.action", MapsKt.mapOf(new Pair("action", "next")), null);
                    }
                } catch (Throwable ignored) {
                }
                return;
            default:
                return;
        }
    }

    /**
     * The remaining transport callbacks are final no-ops, so subclasses cannot give them behavior.
     */
    public final void onSkipToPrevious() {
    }

    public final void onStop() {
    }

    public final void onFastForward() {
    }

    public final void onRewind() {
    }

    public final void onPrepare() {
    }
}
