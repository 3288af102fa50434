package app.bridge;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import app.text.InstallMethodHandler;

import collections.Messages;

import engine.Engine;

import m1.i_2;

import java.util.List;

public final class UpdateBridge {
    public static i_2 channel;
    public static final UpdateBridge INSTANCE = new UpdateBridge();
    public static Engine config;
    public static volatile InstallMethodHandler pluginHolder;
    public static final List trustedInstallers = Messages.listOf(new String[]{"org.fdroid.fdroid", "org.fdroid.basic", "com.looker.droidify", "com.machiav3lli.fdroid"});

    public static String getInstallerPackage(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // API 30 and up use getInstallSourceInfo since getInstallerPackageName is deprecated
            // there; any exception yields null.
            return Build.VERSION.SDK_INT >= 30 ? packageManager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName() : packageManager.getInstallerPackageName(context.getPackageName());
        } catch (Exception ignored) {
            return null;
        }
    }

    public final synchronized void attach(Context context, Engine engine) {
        // Re-attaching with the same engine is a no-op once a channel exists; a different engine
        // replaces both.
        if (config == engine && channel != null) {
            return;
        }
        // Only the application context reaches the handler, so an activity passed in is not
        // retained.
        Context applicationContext = context.getApplicationContext();
        i_2 methodChannel = new i_2(engine.executor.messenger, "com.quavilor.app/updates", 1);
        methodChannel.b(new PluginCallHandler(applicationContext, 1));
        channel = methodChannel;
        config = engine;
        Log.d("UpdateBridge", "update bridge attached");
    }
}
