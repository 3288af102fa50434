package app.bridge;

import android.media.MediaPlayer;

import io.flutter.view.TextureRegistry;

// Keeps the Flutter surface buffer sized to the video's pixel dimensions.
public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {

   public final TextureRegistry.SurfaceProducer surfaceProducer;

   public VideoSizeListener(TextureRegistry.SurfaceProducer surfaceProducer) {
      this.surfaceProducer = surfaceProducer;
   }

   /**
    * Zero sizes mean the size is not known yet. Resizing the surface to them would be wrong.
    */
   @Override public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
      // ignore reports without real dimensions
      if (width > 0 && height > 0) {
         surfaceProducer.setSize(width, height);
      }
   }
}
