package engine;

import io.flutter.embedding.engine.FlutterEngine;

/** Drops an engine from its group when the engine is destroyed. */
public final class EngineListener implements FlutterEngine.EngineLifecycleListener {
    public final EngineGroup group;
    public final FlutterEngine engine;

    public EngineListener(EngineGroup group, FlutterEngine engine) {
        this.group = group;
        this.engine = engine;
    }

    @Override
    public void onPreEngineRestart() {
    }

    @Override
    public void onEngineWillDestroy() {
        group.engines.remove(engine);
    }
}
