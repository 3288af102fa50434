package com.quavilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import app.bridge.UsbPermissionRegistry;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
public class UsbSerialTest {
    private static final String USB = "com.quavilor.app/usb_serial";
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usb = app.getSystemService(UsbManager.class);
    private final Dart dart = new Dart();
    private final UsbDevice cp2102 = device("/dev/bus/usb/001/002", 0x10C4);
    private Thread echo;

    static UsbDevice device(String name, int vendorId) {
        UsbInterface data = new UsbInterface(0, 0, "serial", 255, 0, 0);
        data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new Parcelable[] {data});
        return new UsbDevice.Builder(name, vendorId, 0xEA60, 0, 0, 0, "Maker", "Bridge", "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "S1";
            }
        });
    }

    @Before
    public void plugIn() {
        shadowOf(usb).addOrUpdateUsbDevice(cp2102, false);
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stopEcho() {
        if (echo != null) {
            echo.interrupt();
        }
        UsbPermissionRegistry.ports.clear();
    }

    private void openWithEcho() {
        shadowOf(usb).addOrUpdateUsbDevice(cp2102, true);
        assertEquals(true, dart.call(USB, "open", Map.of("deviceName", cp2102.getDeviceName())));
        ShadowUsbDeviceConnection connection = Shadow.extract(UsbPermissionRegistry.ports.get(cp2102.getDeviceName()).connection);
        echo = new Thread(() -> {
            try {
                InputStream out = connection.getOutgoingDataStream();
                byte[] buffer = new byte[64];
                for (int n; (n = out.read(buffer)) > 0; ) {
                    connection.writeIncomingData(java.util.Arrays.copyOf(buffer, n));
                }
            } catch (Exception stopped) {
                // the test is over
            }
        });
        echo.setDaemon(true);
        echo.start();
    }

    @Test
    public void listDevicesShowsOnlyDevicesWithADriver() {
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1234), false);
        List<?> devices = (List<?>) dart.call(USB, "listDevices", null);
        assertEquals(1, devices.size());
        Map<?, ?> found = (Map<?, ?>) devices.get(0);
        assertEquals(cp2102.getDeviceName(), found.get("deviceName"));
        assertEquals(0x10C4, found.get("vendorId"));
        assertEquals(false, found.get("hasPermission"));
        assertEquals(false, dart.call(USB, "hasPermission", Map.of("deviceName", cp2102.getDeviceName())));
    }

    @Test
    public void openChecksTheDeviceAndItsPermission() {
        assertEquals("NOT_FOUND", ((Dart.Error) dart.call(USB, "open", Map.of("deviceName", "/dev/none"))).code);
        assertEquals("PERMISSION_DENIED", ((Dart.Error) dart.call(USB, "open", Map.of("deviceName", cp2102.getDeviceName()))).code);
        UsbDevice other = device("/dev/bus/usb/001/004", 0x1234);
        shadowOf(usb).addOrUpdateUsbDevice(other, true);
        assertEquals("NOT_SUPPORTED", ((Dart.Error) dart.call(USB, "open", Map.of("deviceName", other.getDeviceName()))).code);
        shadowOf(usb).addOrUpdateUsbDevice(cp2102, true);
        assertEquals(true, dart.call(USB, "open", Map.of("deviceName", cp2102.getDeviceName())));
        assertEquals(true, dart.call(USB, "open", Map.of("deviceName", cp2102.getDeviceName())));
        assertEquals(true, dart.call(USB, "close", Map.of("deviceName", cp2102.getDeviceName())));
        assertFalse(UsbPermissionRegistry.ports.containsKey(cp2102.getDeviceName()));
    }

    @Test
    public void portMethodsNeedAnOpenPort() {
        for (String method : new String[] {"write", "read", "setDTR", "setRTS", "setBaudRate", "flush"}) {
            Object answer = dart.call(USB, method, Map.of("deviceName", cp2102.getDeviceName(), "data", new byte[] {1}));
            assertEquals(method, "NOT_OPEN", ((Dart.Error) answer).code);
        }
        assertEquals("INVALID_ARGUMENT", ((Dart.Error) dart.call(USB, "write", Map.of("deviceName", "x"))).code);
    }

    @Test
    public void writeAndSettingsOnAnOpenDevice() {
        openWithEcho();
        String name = cp2102.getDeviceName();
        assertEquals(true, dart.call(USB, "write", Map.of("deviceName", name, "data", new byte[] {1, 2, 3})));
        assertEquals(true, dart.call(USB, "setDTR", Map.of("deviceName", name, "value", true)));
        assertTrue(UsbPermissionRegistry.ports.get(name).primarySignal);
        assertEquals(true, dart.call(USB, "setRTS", Map.of("deviceName", name, "value", true)));
        assertTrue(UsbPermissionRegistry.ports.get(name).secondarySignal);
        assertEquals(true, dart.call(USB, "setBaudRate", Map.of("deviceName", name, "baud", 9600)));
        assertEquals(true, dart.call(USB, "flush", Map.of("deviceName", name)));
    }

    @Test
    public void requestPermissionIsAnsweredByTheBroadcast() {
        assertEquals("NOT_FOUND", ((Dart.Error) dart.call(USB, "requestPermission", Map.of("deviceName", "/dev/none"))).code);
        String name = cp2102.getDeviceName();
        boolean[] answered = {false};
        io.flutter.plugin.common.MethodCall call = new io.flutter.plugin.common.MethodCall("requestPermission", Map.of("deviceName", name));
        new app.bridge.PluginCallHandler(app, 2).onMethodCall(call, new io.flutter.plugin.common.MethodChannel.Result() {
            public void success(Object result) {
                answered[0] = (Boolean) result;
            }

            public void error(String code, String message, Object details) {
            }

            public void notImplemented() {
            }
        });
        assertTrue(UsbPermissionRegistry.pendingByName.containsKey(name));
        app.sendBroadcast(new Intent("com.quavilor.app.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, cp2102)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answered[0]);
        Dart.Message told = dart.on(USB).get(0);
        assertEquals("onPermissionChanged", told.method);
        assertEquals(Map.of("deviceName", name, "granted", true), told.value);

        shadowOf(usb).addOrUpdateUsbDevice(cp2102, true);
        assertEquals(true, dart.call(USB, "requestPermission", Map.of("deviceName", name)));
    }

    @Test
    public void attachDetachAndScreenBroadcastsReachDart() {
        openWithEcho();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, cp2102));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, cp2102));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, dart.on(USB).size());
        assertEquals("onDevicesChanged", dart.on(USB).get(1).method);
        assertFalse(UsbPermissionRegistry.ports.containsKey(cp2102.getDeviceName()));
        List<Dart.Message> screen = dart.on(XprsApplication.CHANNEL);
        assertEquals("power.screen", screen.get(0).method);
        assertEquals(false, screen.get(0).value);
        assertEquals(true, screen.get(1).value);
    }
}
