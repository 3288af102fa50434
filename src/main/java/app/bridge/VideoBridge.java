package app.bridge;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;

/** Native video players drawn on Flutter surfaces, and their events to Dart. */
public final class VideoBridge {
    /** Used on the main thread only; a missing id looks up null. */
    public final Map<Integer, PlayerHandle> players = new HashMap<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TextureRegistry textures;
    public final MethodChannel channel;

    public VideoBridge(FlutterEngine engine) {
        this.textures = engine.getRenderer();
        this.channel = new MethodChannel(engine.getDartExecutor(), "com.quavilor.app/video");
        channel.setMethodCallHandler(new ChannelHandler(1, this));
    }

    /** A player on a new surface, prepared asynchronously; answers its id (the surface's). */
    public void create(String path, MethodChannel.Result result) throws java.io.IOException {
        TextureRegistry.SurfaceProducer surface = textures.createSurfaceProducer();
        int id = (int) surface.id();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setSurface(surface.getSurface());
            player.setOnPreparedListener(new PreparedListener(this, id, player));
            player.setOnCompletionListener(new CompletionListener(this, id));
            player.setOnErrorListener(new ErrorListener(this, id));
            player.setOnVideoSizeChangedListener(new VideoSizeListener(surface));
            player.setDataSource(path);
            player.prepareAsync();
        } catch (java.io.IOException | RuntimeException e) {
            player.release();
            surface.release();
            throw e;
        }
        players.put(id, new PlayerHandle(player, surface));
        result.success(id);
    }

    /** One player event to Dart. */
    public void send(Map event) {
        channel.invokeMethod("event", event);
    }
}
