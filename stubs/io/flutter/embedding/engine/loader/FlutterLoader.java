// Stand-in for the Flutter embedding's FlutterLoader: there are no native libraries to load.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public final class FlutterLoader {
    public boolean initialized;

    public void startInitialization(Context applicationContext) {
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        initialized = true;
    }
}
