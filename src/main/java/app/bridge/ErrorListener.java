/*
 * A MediaPlayer error listener that posts a map with the player id, event "error", and the what
 * and extra codes to the VideoBridge handler as a DeferredCall of kind 3.
 */
package app.bridge;

import android.media.MediaPlayer;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.Map;

public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final int id;
    public final VideoBridge player;

    public ErrorListener(VideoBridge videoBridge, int id) {
        this.player = videoBridge;
        this.id = id;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Map event = MapsKt.mapOf(new Pair[]{new Pair("id", Integer.valueOf(this.id)), new Pair("event", "error"), new Pair("what", Integer.valueOf(what)), new Pair("extra", Integer.valueOf(extra))});
        VideoBridge videoBridge = this.player;
        videoBridge.handler.post(new DeferredCall(videoBridge, 3, event));
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }
}
