package com.quavilor.app;

import android.app.Application;

import engine.EngineCache;
import engine.EngineGroup;
import engine.EngineOptions;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/** Makes and caches the app's Flutter engine and attaches what needs no activity. */
public class XprsApplication extends Application {
    public static final String ENGINE_ID = "main";
    public static final String CHANNEL = "com.quavilor.app/app";
    public static XprsApplication instance;
    public static MethodChannel channel;
    public static MethodChannel bgChannel;
    public static volatile boolean dartReady;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FlutterEngine engine = new EngineGroup(this, null).createEngine(new EngineOptions(this));
        EngineCache.getInstance().put(ENGINE_ID, engine);
        channel = new MethodChannel(engine.getDartExecutor(), CHANNEL);

    }
}
