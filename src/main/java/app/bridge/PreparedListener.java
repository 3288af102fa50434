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
      // durationMs can be -1 when the stream has no known duration.
      Map evt = v1.o_2.C(new u1.b_2[] {
            new u1.b_2("id", id),
            new u1.b_2("event", "prepared"),
            new u1.b_2("width", player.getVideoWidth()),
            new u1.b_2("height", player.getVideoHeight()),
            new u1.b_2("durationMs", player.getDuration())
      });
      owner.handler.post(new Q0.k_2(owner, 3, evt));
      // The prepared event is already posted, so it is delivered even if start throws.
      try { player.start(); } catch (Exception ignored) { }
   }
}
