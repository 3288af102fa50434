/*
 * Builds the prepared event map for this player id, queues it on the owner's handler as a
 * DeferredCall with code 3, and only then tries to start playback.
 */
package app.bridge;

import android.media.MediaPlayer;

import java.util.Map;

// Reports the prepared event with the video's size and duration, then starts playback.
public final class PreparedListener implements MediaPlayer.OnPreparedListener {

   public final VideoBridge owner;
   public final int id;
   public final MediaPlayer player;

   public PreparedListener(VideoBridge owner, int id, MediaPlayer player) {
      this.owner = owner;
      this.id = id;
      this.player = player;
   }

   @Override public final void onPrepared(MediaPlayer mp) {
      Map evt = kotlin.collections.MapsKt.mapOf(new kotlin.Pair[] {
            new kotlin.Pair("id", id),
            new kotlin.Pair("event", "prepared"),
            new kotlin.Pair("width", player.getVideoWidth()),
            new kotlin.Pair("height", player.getVideoHeight()),
            new kotlin.Pair("durationMs", player.getDuration())
      });
      owner.handler.post(new DeferredCall(owner, 3, evt));
      // A failing start() is swallowed, so the prepared event already queued still goes out.
      try { player.start(); } catch (Exception ignored) { }
   }
}
