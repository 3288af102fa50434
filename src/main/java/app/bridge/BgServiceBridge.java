package app.bridge;

import android.content.Context;
import android.util.Log;

import com.quavilor.app.XprsApplication;

import java.util.LinkedHashSet;

/** Attaches the background-service method channel to an engine. */
public abstract class BgServiceBridge {
    public static final LinkedHashSet registered = new LinkedHashSet<>();

    public static void attach(Context context, c1.c_2 engine) {
        // Holds the application context so the handler does not keep an activity alive.
        Context ctx = context.getApplicationContext();
        String CHANNEL = "com.quavilor.app/bg_service";
        m1.i_2 channel = new m1.i_2(engine.c.l, CHANNEL, 1);
        channel.b(new PluginCallHandler(ctx, 0));
        // Each attach overwrites bgChannel, so the most recently attached engine receives calls.
        XprsApplication.bgChannel = channel;
        Log.d("BgBridge", "bg_service channel attached");
    }
}
