/*
 * A MediaPlayer completion listener that builds a map with the player id and event "completed",
 * then posts it as a DeferredCall of kind 3 to the VideoBridge handler.
 */
package app.bridge;

import android.media.MediaPlayer;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.Map;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final int id;
    public final VideoBridge player;

    public CompletionListener(VideoBridge videoBridge, int id) {
        this.player = videoBridge;
        this.id = id;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        Map event = MapsKt.mapOf(new Pair[]{new Pair("id", Integer.valueOf(this.id)), new Pair("event", "completed")});
        VideoBridge videoBridge = this.player;
        videoBridge.handler.post(new DeferredCall(videoBridge, 3, event));
    }
}
