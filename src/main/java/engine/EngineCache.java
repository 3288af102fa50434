/*
 * Keeps Flutter engines in a map keyed by string id, with one shared instance that getInstance
 * creates lazily.
 */
package engine;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.HashMap;

public final class EngineCache {
    public static EngineCache defaultInstance;
    public static volatile EngineCache instance;
    public final HashMap engines;

    public static EngineCache getInstance() {
        // Created on the first call and returned on every later call.
        if (defaultInstance == null) {
            defaultInstance = new EngineCache(1);
        }
        return defaultInstance;
    }

    public FlutterEngine get(String id) {
        return (FlutterEngine) this.engines.get(id);
    }

    /**
     * A null engine removes the id instead of storing null, so get returns null for both absent
     * and cleared ids.
     */
    public void put(String id, FlutterEngine engine) {
        HashMap map = this.engines;
        if (engine != null) {
            map.put(id, engine);
        } else {
            map.remove(id);
        }
    }

    // Every argument value creates the same empty cache.
    public EngineCache(int i) {
        this.engines = new HashMap();
    }
}
