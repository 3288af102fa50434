/*
 * Owns the static updates method channel bound to one FlutterEngine and reports which package
 * installed the app. attach is synchronized and skips work when the same engine already has a
 * channel. Otherwise it creates a channel on the engine's Dart executor, installs a
 * PluginCallHandler of kind 1, and records the channel and engine. trustedInstallers holds four
 * installer package names.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import app.text.InstallMethodHandler;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class UpdateBridge {
    public static MethodChannel channel;
    public static final UpdateBridge INSTANCE = new UpdateBridge();
    public static FlutterEngine config;
    public static volatile InstallMethodHandler pluginHolder;
    public static final List<String> trustedInstallers = CollectionsKt.listOf(new String[]{"org.fdroid.fdroid", "org.fdroid.basic", "com.looker.droidify", "com.machiav3lli.fdroid"});

    public static String getInstallerPackage(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // API 30 and above use getInstallSourceInfo, and older levels use
            // getInstallerPackageName. Either can yield null, and so does any exception, such as
            // an unknown package.
            return Build.VERSION.SDK_INT >= 30 ? packageManager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName() : packageManager.getInstallerPackageName(context.getPackageName());
        } catch (Exception ignored) {
            return null;
        }
    }

    public final synchronized void attach(Context context, FlutterEngine engine) {
        // Both conditions must hold to skip: the same engine with a null channel still attaches.
        if (config == engine && channel != null) {
            return;
        }
        // The handler gets the application context, which lives as long as the process rather than
        // any one activity.
        Context applicationContext = context.getApplicationContext();
        MethodChannel methodChannel = new MethodChannel(engine.getDartExecutor(), "com.quavilor.app/updates");
        methodChannel.setMethodCallHandler(new PluginCallHandler(applicationContext, 1));
        channel = methodChannel;
        config = engine;
        Log.d("UpdateBridge", "update bridge attached");
    }
}
