/*
 * Creates Flutter engines that share resources. The first engine is built on its own and runs its
 * Dart entrypoint; each later engine is spawned from that first engine through its native handle.
 * The constructor makes sure the Flutter loader is initialized before any engine is created. Every
 * new engine is added to the list and gets an EngineListener, bound to this group and that engine,
 * registered on its lifecycle.
 */
package engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint;

import io.flutter.FlutterInjector;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterJNI;

import java.util.ArrayList;

import io.flutter.embedding.engine.loader.FlutterLoader;

public final class EngineGroup {
    public final ArrayList engines;

    public EngineGroup(Context context, String[] args) {
        this.engines = new ArrayList();
        FlutterLoader loader = FlutterInjector.instance().flutterLoader();
        // When the loader already reports itself initialized, the args passed here are not
        // applied.
        if (!loader.initialized) {
            loader.startInitialization(context.getApplicationContext());
            loader.ensureInitializationComplete(context.getApplicationContext(), args);
        }
    }

    public final FlutterEngine createEngine(EngineOptions options) {
        Context context = options.context;
        DartEntrypoint entrypoint = options.entrypoint;
        String initialRoute = options.initialRoute;
        ArrayList entrypointArgs = options.dartEntrypointArgs;
        FlutterEngine createdEngine;
        io.flutter.plugin.platform.PlatformViewsController platformController = new io.flutter.plugin.platform.PlatformViewsController();
        boolean automaticallyRegisterPlugins = options.automaticallyRegisterPlugins;
        boolean waitForRestorationData = options.waitForRestorationData;
        // With no entrypoint given, the default one is used for both first and spawned engines.
        if (entrypoint == null) {
            entrypoint = DartEntrypoint.createDefault();
        }
        // Whether an engine is built fresh or spawned depends only on the list size, so the engine
        // at index 0 is the source for every spawn.
        if (this.engines.size() == 0) {
            createdEngine = new FlutterEngine(context, null, platformController, automaticallyRegisterPlugins, waitForRestorationData);
            if (initialRoute != null) {
                // The initial route is sent before the entrypoint is executed.
                createdEngine.navigationChannel.methodChannel.invokeMethod("setInitialRoute", initialRoute, null);
            }
            createdEngine.dartExecutor.executeDartEntrypoint(entrypoint, entrypointArgs);
        } else {
            // Later engines are spawned from the first one so they share its resources.
            FlutterEngine firstEngine = (FlutterEngine) this.engines.get(0);
            // Spawning requires the first engine's native side to still be attached; otherwise
            // creation fails with IllegalStateException.
            if (!firstEngine.flutterJNI.isAttached()) {
                throw new IllegalStateException("Spawn can only be called on a fully constructed FlutterEngine");
            }
            // For spawned engines, the route and args go directly into the native spawn call
            // rather than over channels.
            FlutterJNI spawnedJni = firstEngine.flutterJNI.spawn(entrypoint.functionName, entrypoint.libraryPath, initialRoute, entrypointArgs, FlutterEngine.DEFAULT_SPAWN_STRATEGY);
            createdEngine = new FlutterEngine(context, spawnedJni, platformController, automaticallyRegisterPlugins, waitForRestorationData);
        }
        this.engines.add(createdEngine);
        EngineListener engineListener = new EngineListener(this, createdEngine);
        createdEngine.engineLifecycleListeners.add(engineListener);
        return createdEngine;
    }
}
