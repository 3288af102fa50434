// Stand-in for the Flutter embedding's FlutterJNI: no native engine exists here.
package io.flutter.embedding.engine;

import java.util.List;

public class FlutterJNI {
    private boolean attached;

    public void attachToNative() {
        attached = true;
    }

    public boolean isAttached() {
        return attached;
    }

    /**
     * Unlike the real FlutterJNI, this neither checks attachment nor spawns natively.
     */
    public FlutterJNI spawn(String entrypointFunctionName, String pathToEntrypointFunction, String initialRoute,
            List<String> entrypointArgs, long engineId) {
        FlutterJNI spawned = new FlutterJNI();
        spawned.attachToNative();
        return spawned;
    }
}
