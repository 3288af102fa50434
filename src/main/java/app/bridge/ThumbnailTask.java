/*
 * Every reply reaches the MethodChannel result only through posts to the VideoBridge handler,
 * never directly from run, and the retriever is released in finally on every path.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;

// Grabs a frame near the given time, shrinks it so its longest edge fits size,
// and posts it back as PNG bytes.
public final class ThumbnailTask implements Runnable {

   public final String dataSource;
   public final long timeMs;
   public final VideoBridge mutex;
   public final int size;
   public final MethodChannel.Result action;

   public ThumbnailTask(
         String dataSource,
         long timeMs,
         VideoBridge mutex,
         int size,
         MethodChannel.Result action) {
      this.dataSource = dataSource;
      this.timeMs = timeMs;
      this.mutex = mutex;
      this.size = size;
      this.action = action;
   }

   @Override public final void run() {
      String path = this.dataSource;
      long posMs = this.timeMs;
      int maxDim = this.size;

      final Handler handler = mutex.handler;
      MethodChannel.Result result = this.action;

      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         retriever.setDataSource(path);

         // getFrameAtTime takes microseconds, hence the times 1000; OPTION_CLOSEST_SYNC returns
         // the nearest sync frame, which may not sit exactly at timeMs.
         Bitmap frame = retriever.getFrameAtTime(
               posMs * 1000L,
               MediaMetadataRetriever.OPTION_CLOSEST_SYNC
         );
         // No frame posts ResultReply with 0 and no bytes. The exception path posts 1.
         if (frame == null) {
            handler.post(new ResultReply(result, 0));
            return;
         }

         int srcW = frame.getWidth();
         int srcH = frame.getHeight();
         // Scale is size over the longer edge: a 1920x1080 frame with size 256 gives about 0.1333
         // and a 256x144 result.
         float scale = (float) maxDim / (srcW >= srcH ? srcW : srcH);

         Bitmap out = frame;
         // At scale 1 or above the frame already fits and is never enlarged.
         if (scale < 1.0f) {
            int w = (int) (frame.getWidth() * scale);
            int h = (int) (frame.getHeight() * scale);
            // Clamping keeps both edges at least 1, since createScaledBitmap rejects zero; a
            // 4000x10 frame at size 100 would otherwise get height 0.
            if (w < 1) w = 1;
            if (h < 1) h = 1;
            Bitmap scaled = Bitmap.createScaledBitmap(frame, w, h, true);
            out = scaled;
         }

         Intrinsics.checkNotNull(out);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         // PNG is lossless, so the quality argument has no effect.
         out.compress(Bitmap.CompressFormat.PNG, 100, baos);
         byte[] bytes = baos.toByteArray();

         // Bitmaps are recycled only after compress has written the pixels out; the scaled copy is
         // recycled separately when it is a distinct bitmap.
         if (out != frame) out.recycle();
         frame.recycle();

         handler.post(new BytesReply(result, bytes, 0));
      } catch (Exception e) {
         Log.w(
               "HwVideo",
               "thumbnail failed for " +
                     path +
                     ": " +
                     e.getMessage()
         );
         handler.post(new ResultReply(result, 1));
      } finally {
         try {
            // An error while releasing is swallowed so it does not escape run after a reply has
            // been posted.
            retriever.release();
         } catch (Exception ignored) { }
      }
   }
}
