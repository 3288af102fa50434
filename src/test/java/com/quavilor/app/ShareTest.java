/*
 * Tests the share channel's hotspot and APK methods, playing the platform through a shadow
 * WifiManager that captures the local-only hotspot callback. Before each test MainActivity is
 * built and its flowSource kept, so the reservation it holds can be inspected or cleared, and the
 * shadow is extracted so tests can fire the captured callback or make the next request throw. A
 * started call stays pending until the test invokes onStarted or onFailed, after which answer
 * collects the reply.
 */
package com.quavilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import share.FlowSource;

/**
 * The shadow applies to every test here, so each hotspot request from the app reaches
 * HotspotWifiManager instead of Robolectric's default.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareTest.HotspotWifiManager.class)
public class ShareTest {
    private static final String SHARE = "com.quavilor.app/share";
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = app.getSystemService(WifiManager.class);
    private final Dart dart = new Dart();
    private HotspotWifiManager device;
    private FlowSource source;

    /** Robolectric's Wi-Fi with a local-only hotspot request that the test answers as the platform. */
    @Implements(WifiManager.class)
    public static class HotspotWifiManager extends ShadowWifiManager {
        /**
         * Callback of the latest request; tests call it to act as the platform starting, stopping
         * or failing the hotspot.
         */
        WifiManager.LocalOnlyHotspotCallback callback;
        /**
         * Counts only accepted requests, since a refusal throws first; a hotspot that is reused
         * instead of requested leaves it unchanged.
         */
        int requests;
        /**
         * When set, each request throws it instead of recording a callback.
         */
        RuntimeException refusal;

        @Implementation
        protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
            if (refusal != null) {
                throw refusal;
            }
            requests++;
            this.callback = callback;
        }
    }

    @Before
    public void start() {
        source = Robolectric.buildActivity(MainActivity.class).setup().get().flowSource;
        device = Shadow.extract(wifi);
    }

    private WifiManager.LocalOnlyHotspotReservation reservation() {
        // Built by reflection around a fixed configuration whose ssid and passphrase are what the
        // handler is expected to report back.
        SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid("AndroidShare_1")
                .setPassphrase("pass1234", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
        return ReflectionHelpers.callConstructor(WifiManager.LocalOnlyHotspotReservation.class,
                ClassParameter.from(WifiManager.class, wifi), ClassParameter.from(SoftApConfiguration.class, config));
    }

    @Test
    public void startHotspotAnswersItsDetailsAndReusesARunningOne() {
        // The call waits on the callback; once onStarted gives a reservation, answer returns its
        // ssid and psk, and a second call returns the same details without asking the platform
        // again, so requests stays 1.
        Dart.Pending pending = dart.start(SHARE, "startHotspot", null);
        device.callback.onStarted(reservation());
        Map<String, Object> details = Map.of("ssid", "AndroidShare_1", "psk", "pass1234");
        assertEquals(details, dart.answer(pending));
        assertEquals(details, dart.call(SHARE, "startHotspot", null));
        assertEquals(1, device.requests);

        // Stopping clears the reservation, so the next start makes a new platform request and
        // requests reaches 2.
        assertNull(dart.call(SHARE, "stopHotspot", null));
        assertNull(source.reservation);
        dart.start(SHARE, "startHotspot", null);
        assertEquals(2, device.requests);
    }

    @Test
    public void failuresAreNamed() {
        Dart.Pending pending = dart.start(SHARE, "startHotspot", null);
        // onFailed answers first, and the later onStarted still leaves the answer as the
        // incompatible_mode error.
        device.callback.onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE);
        device.callback.onStarted(reservation());
        assertEquals("incompatible_mode", ((Dart.Error) dart.answer(pending)).code);
        // Clearing the reservation makes the next call reach the platform instead of reusing one.
        source.reservation = null;
        // A SecurityException from the request maps to code permission and an
        // IllegalStateException to busy.
        device.refusal = new SecurityException("no location");
        assertEquals("permission", ((Dart.Error) dart.call(SHARE, "startHotspot", null)).code);
        device.refusal = new IllegalStateException("in flight");
        assertEquals("busy", ((Dart.Error) dart.call(SHARE, "startHotspot", null)).code);
    }

    @Test
    public void aStoppedHotspotIsToldToDart() {
        dart.start(SHARE, "startHotspot", null);
        device.callback.onStarted(reservation());
        // After onStopped the looper is idled so the handler's notice is delivered; the
        // reservation is then gone and the first message on the share channel is hotspotStopped.
        device.callback.onStopped();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(source.reservation);
        assertEquals("hotspotStopped", dart.on(SHARE).get(0).method);
    }

    @Test
    public void apkInfo() {
        // apkInfo answers the installed APK path, its size in bytes, the first supported ABI and a
        // split count, expected to be 0 here.
        Map<?, ?> info = (Map<?, ?>) dart.call(SHARE, "apkInfo", null);
        String path = app.getApplicationInfo().sourceDir;
        assertEquals(path, info.get("path"));
        assertEquals(0, info.get("splits"));
        assertEquals(new File(path).length(), ((Number) info.get("size")).longValue());
        assertEquals(Build.SUPPORTED_ABIS[0], info.get("abi"));
    }
}
