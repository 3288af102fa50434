package engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint;

import java.util.ArrayList;

/** What EngineGroup.createEngine needs to make one engine; unset values take the defaults. */
public final class EngineOptions {
    public final Context context;
    public DartEntrypoint entrypoint;
    public String initialRoute;
    public ArrayList dartEntrypointArgs;
    public boolean automaticallyRegisterPlugins = true;
    public boolean waitForRestorationData;

    public EngineOptions(Context context) {
        this.context = context;
    }
}
