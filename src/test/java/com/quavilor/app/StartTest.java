/*
 * Checks what app start-up leaves in place and how intents and broadcasts reach Dart or the
 * background service. Robolectric creates XprsApplication before each test, so the cached engine,
 * the application instance and its channel are read directly, while MainActivity is built per test
 * where needed. A Dart helper records what the app sends and plays calls into the engine. Service
 * starts are read from the shadow application's queue.
 */
package com.quavilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import engine.EngineCache;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appStartsOnOneCachedEngineAndShowsMainActivity() {
        // The engine is looked up by ENGINE_ID; the activity must return this same instance rather
        // than a new engine, which assertSame checks.
        FlutterEngine engine = EngineCache.getInstance().get(XprsApplication.ENGINE_ID);
        assertNotNull(engine);
        assertTrue(engine.getDartExecutor().isExecutingDart());
        assertSame(context, XprsApplication.instance);
        assertNotNull(XprsApplication.channel);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(engine, activity.getFlutterEngine());
        assertNotNull(MainActivity.channel);
    }

    @Test
    public void deepLinkIsHandedOutOnce() {
        Dart dart = new Dart();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("xprs://open?wapp=w1&convo=c1"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        // The link from the launching intent is handed out by the first getInitialLink and the
        // second answers null; a new intent delivered later makes its own link available again.
        assertEquals("xprs://open?wapp=w1&convo=c1", dart.call("com.quavilor.app/deeplink", "getInitialLink", Map.of()));
        assertNull(dart.call("com.quavilor.app/deeplink", "getInitialLink", Map.of()));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("xprs://open?wapp=w2")));
        assertEquals("xprs://open?wapp=w2", dart.call("com.quavilor.app/deeplink", "getInitialLink", Map.of()));
    }

    @Test
    public void mediaActionReachesDartOnlyWithItsExtra() {
        Dart dart = new Dart();
        // setPackage limits the broadcast to this app's receivers.
        Intent intent = new Intent("com.quavilor.app.MEDIA_ACTION").setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Without the action extra nothing is sent on the app channel.
        assertTrue(dart.on(XprsApplication.CHANNEL).isEmpty());

        // With action=next the app sends media.action carrying a map of that extra.
        context.sendBroadcast(new Intent(intent).putExtra("action", "next"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dart.Message sent = dart.on(XprsApplication.CHANNEL).get(0);
        assertEquals("media.action", sent.method);
        assertEquals(Map.of("action", "next"), sent.value);
    }

    @Test
    public void bootStartsTheServiceOnlyWhenAutoStartIsOn() {
        // Started services queue on the shadow application; getNextStartedService takes them in
        // order and returns null once none are left.
        ShadowApplication app = shadowOf((android.app.Application) context);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With autoStartOnBoot not set, boot starts nothing.
        assertNull(app.getNextStartedService());

        // commit writes the flag before the next receive reads it.
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.autoStartOnBoot", true).commit();
        // Even with the flag on, a non-boot action given straight to BootReceiver starts nothing.
        new BootReceiver().onReceive(context, new Intent("android.intent.action.LOCALE_CHANGED"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(app.getNextStartedService());

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The started intent carries START_FROM_BOOT, targets BgService with a fixed notification
        // text, and no second service is queued after it.
        Intent started = app.getNextStartedService();
        assertEquals("com.quavilor.app.START_FROM_BOOT", started.getAction());
        assertEquals(BgService.class.getName(), started.getComponent().getClassName());
        assertEquals("Running in background", started.getStringExtra("text"));
        assertFalse(app.getNextStartedService() != null);
    }
}
