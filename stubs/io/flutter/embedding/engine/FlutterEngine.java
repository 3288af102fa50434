// Stand-in for the Flutter embedding's FlutterEngine: a DartExecutor (the messenger, see its seam),
// the system channels the app uses, a texture registry and lifecycle listeners.
package io.flutter.embedding.engine;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.view.TextureRegistry;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterEngine {
    public static final long DEFAULT_SPAWN_STRATEGY = 0L;

    public final Context context;
    public final FlutterJNI flutterJNI;
    public final DartExecutor dartExecutor = new DartExecutor();
    public final NavigationChannel navigationChannel = new NavigationChannel(dartExecutor);
    public final PlatformViewsController platformViewsController;
    public final Set<EngineLifecycleListener> engineLifecycleListeners = new HashSet<>();
    private final AtomicLong nextTextureId = new AtomicLong();
    private final TextureRegistry renderer = () -> new SurfaceProducer(nextTextureId.getAndIncrement());

    public FlutterEngine(Context context) {
        this(context, null, new PlatformViewsController(), true, false);
    }

    /**
     * automaticallyRegisterPlugins and waitForRestorationData are ignored here, while the real
     * engine registers the generated plugins when the first is true.
     */
    public FlutterEngine(Context context, FlutterJNI flutterJNI, PlatformViewsController platformViewsController,
            boolean automaticallyRegisterPlugins, boolean waitForRestorationData) {
        this.context = context;
        this.flutterJNI = flutterJNI != null ? flutterJNI : new FlutterJNI();
        this.flutterJNI.attachToNative();
        this.platformViewsController = platformViewsController;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public TextureRegistry getRenderer() {
        return renderer;
    }

    /**
     * Only listeners are notified here; the real engine also tears down its plugins and detaches
     * FlutterJNI, which in this stub stays attached.
     */
    public void destroy() {
        for (EngineLifecycleListener listener : new HashSet<>(engineLifecycleListeners)) {
            listener.onEngineWillDestroy();
        }
    }

    public interface EngineLifecycleListener {
        void onPreEngineRestart();

        void onEngineWillDestroy();
    }

    private static final class SurfaceProducer implements TextureRegistry.SurfaceProducer {
        private final long id;
        private final SurfaceTexture texture;
        private final Surface surface;
        private int width;
        private int height;

        SurfaceProducer(long id) {
            this.id = id;
            this.texture = new SurfaceTexture(false);
            this.surface = new Surface(texture);
        }

        @Override
        public long id() {
            return id;
        }

        @Override
        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            texture.setDefaultBufferSize(width, height);
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public void release() {
            surface.release();
            texture.release();
        }
    }
}
