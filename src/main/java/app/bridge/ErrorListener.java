package app.bridge;

import android.media.MediaPlayer;

import channel.DeferredCall;

import collections.MapUtils;

import data.KeyValue;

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
        // The raw what and extra codes are passed through unchanged.
        Map event = MapUtils.mapOf(new KeyValue[]{new KeyValue("id", Integer.valueOf(this.id)), new KeyValue("event", "error"), new KeyValue("what", Integer.valueOf(what)), new KeyValue("extra", Integer.valueOf(extra))});
        VideoBridge videoBridge = this.player;
        videoBridge.handler.post(new DeferredCall(videoBridge, 3, event));
        // True tells MediaPlayer the error is handled, so OnCompletionListener is not also called
        // and no completed event follows.
        return true;
    }
}
