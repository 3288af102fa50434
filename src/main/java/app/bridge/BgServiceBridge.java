/*
 * Creates the bg_service method channel on the engine's Dart executor and installs
 * PluginCallHandler mode 0, built with the application context. The channel is published in
 * XprsApplication.bgChannel, and each call to attach replaces the previously stored channel.
 */
package app.bridge;

import android.content.Context;
import android.util.Log;

import com.quavilor.app.XprsApplication;

import java.util.LinkedHashSet;

/** Attaches the background-service method channel to an engine. */
public abstract class BgServiceBridge {
    public static final LinkedHashSet registered = new LinkedHashSet<>();

    public static void attach(Context context, io.flutter.embedding.engine.FlutterEngine engine) {
        Context ctx = context.getApplicationContext();
        String CHANNEL = "com.quavilor.app/bg_service";
        io.flutter.plugin.common.MethodChannel channel = new io.flutter.plugin.common.MethodChannel(engine.getDartExecutor(), CHANNEL);
        channel.setMethodCallHandler(new PluginCallHandler(ctx, 0));
        XprsApplication.bgChannel = channel;
        Log.d("BgBridge", "bg_service channel attached");
    }
}
