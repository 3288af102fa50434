package com.quavilor.app;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

import app.bridge.AndroidCompat;
import app.bridge.BgServiceBridge;
import app.bridge.SystemEventReceiver;
import app.bridge.UpdateBridge;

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
        BgServiceBridge.attach(this, engine);
        UpdateBridge.INSTANCE.attach(this, engine);
        channel = new MethodChannel(engine.getDartExecutor(), CHANNEL);

        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        screen.addAction(Intent.ACTION_USER_PRESENT);
        AndroidCompat.registerExportedReceiver(this, new SystemEventReceiver(0), screen);
        IntentFilter usb = new IntentFilter("com.quavilor.app.USB_PERMISSION");
        usb.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usb.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        AndroidCompat.registerExportedReceiver(this, new SystemEventReceiver(1), usb);
    }
}
