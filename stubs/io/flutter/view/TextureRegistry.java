// Stand-in for the Flutter embedding's TextureRegistry: a surface producer is a Surface on a
// SurfaceTexture that no renderer reads.
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
    SurfaceProducer createSurfaceProducer();

    interface SurfaceProducer {
        long id();

        void setSize(int width, int height);

        int getWidth();

        int getHeight();

        Surface getSurface();

        void release();
    }
}
