package app.bridge;

import android.media.MediaPlayer;

import io.flutter.view.TextureRegistry;

/**
 * Pairs a MediaPlayer with a Flutter texture SurfaceProducer in final fields, so both travel as
 * one value.
 */
public final class PlayerHandle {
    public final MediaPlayer player;
    public final TextureRegistry.SurfaceProducer surface;

    public PlayerHandle(MediaPlayer mediaPlayer, TextureRegistry.SurfaceProducer surfaceProducer) {
        this.player = mediaPlayer;
        this.surface = surfaceProducer;
    }
}
