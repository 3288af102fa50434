/*
 * Drives the usb_serial channel against Robolectric's UsbManager, with devices built in the test
 * and a connection shadow that echoes written bytes back on reads. Before each test the cp2102
 * device is plugged in without permission and MainActivity is built; openWithEcho grants
 * permission and opens the port, after which writes, reads and transactions round-trip through
 * EchoingConnection. Open ports live in the static UsbPermissionRegistry.ports and refuseWrites is
 * static too, so both are reset after every test. Permission, attach, detach and screen broadcasts
 * are checked through the messages the app sends to Dart.
 */
package com.quavilor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import app.bridge.UsbPermissionRegistry;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbSerialTest.EchoingConnection.class)
public class UsbSerialTest {
    private static final String USB = "com.quavilor.app/usb_serial";
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usb = app.getSystemService(UsbManager.class);
    private final Dart dart = new Dart();
    /**
     * Its device name is the key used in deviceName arguments and in UsbPermissionRegistry.ports.
     */
    private final UsbDevice cp2102 = device("/dev/bus/usb/001/002", 0x10C4);

    static UsbDevice device(String name, int vendorId) {
        // One bulk IN and one bulk OUT endpoint of 64 bytes: bit 7 of the address 0x81 marks IN,
        // 0x01 is OUT, and attribute 2 is bulk transfer.
        return device(name, vendorId, new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
    }

    static UsbDevice device(String name, int vendorId, Parcelable[] endpoints) {
        // A single interface of class 255 holding the given endpoints, inside one configuration;
        // an empty endpoint array yields a device the handler still supports but cannot open, the
        // OPEN_FAILED case.
        UsbInterface data = new UsbInterface(0, 0, "serial", 255, 0, 0);
        data.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new Parcelable[] {data});
        // Name and vendor id come from the arguments, the product id is fixed, and the serial
        // reader answers S1 for any package.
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
        // Plugged in with permission false, so opening needs a later grant.
        shadowOf(usb).addOrUpdateUsbDevice(cp2102, false);
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stopEcho() {
        // Without these resets an open port or refused writes would carry into the next test.
        UsbPermissionRegistry.ports.clear();
        EchoingConnection.refuseWrites = false;
    }

    private void openWithEcho() {
        // Re-adding the same device with permission true grants it before open is called.
        shadowOf(usb).addOrUpdateUsbDevice(cp2102, true);
        assertEquals(true, dart.call(USB, "open", Map.of("deviceName", cp2102.getDeviceName())));
    }

    /** Robolectric's connection with bulk IN reads answered by what was written before: an echoing device. */
    @Implements(UsbDeviceConnection.class)
    public static class EchoingConnection extends ShadowUsbDeviceConnection {
        /**
         * Static, so the test sets it through the class for every connection.
         */
        static boolean refuseWrites;
        /**
         * Bytes written on OUT and not yet read back; each connection shadow has its own queue.
         */
        private final LinkedBlockingQueue<Byte> echoed = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // OUT transfers append the bytes and report the full length, or -1 while refuseWrites
            // is set.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                if (refuseWrites) {
                    return -1;
                }
                for (int i = 0; i < length; i++) {
                    echoed.add(buffer[offset + i]);
                }
                return length;
            }
            // IN transfers wait up to the caller's timeout for the first byte but only 20 ms for
            // each later one, so a read ends soon after the echoed bytes run out; after writing 1,
            // 2, 3, a 500 ms read with a larger buffer returns those three about 20 ms after the
            // last. The count is 0 if nothing arrived in time.
            int n = 0;
            try {
                for (Byte b; n < length && (b = echoed.poll(n == 0 ? timeout : 20, TimeUnit.MILLISECONDS)) != null; n++) {
                    buffer[offset + n] = b;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns the bytes read so far.
                Thread.currentThread().interrupt();
            }
            return n;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Delegates with offset 0, so both overloads share the same echo queue.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }

    @Test
    public void listDevicesShowsOnlyDevicesWithADriver() {
        // A second device with vendor 0x1234 is plugged in, yet the list holds only cp2102, so
        // devices without a driver are left out.
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1234), false);
        List<?> devices = (List<?>) dart.call(USB, "listDevices", null);
        assertEquals(1, devices.size());
        Map<?, ?> found = (Map<?, ?>) devices.get(0);
        assertEquals(cp2102.getDeviceName(), found.get("deviceName"));
        assertEquals(0x10C4, found.get("vendorId"));
        // cp2102 was added without permission, so both the list entry and hasPermission say false.
        assertEquals(false, found.get("hasPermission"));
        assertEquals(false, dart.call(USB, "hasPermission", Map.of("deviceName", cp2102.getDeviceName())));
    }

    @Test
    public void openChecksTheDeviceAndItsPermission() {
        // An unknown name gives NOT_FOUND, a device without permission PERMISSION_DENIED, one
        // without a driver NOT_SUPPORTED, and a supported device with no endpoints OPEN_FAILED.
        assertEquals("NOT_FOUND", ((Dart.Error) dart.call(USB, "open", Map.of("deviceName", "/dev/none"))).code);
        assertEquals("PERMISSION_DENIED", ((Dart.Error) dart.call(USB, "open", Map.of("deviceName", cp2102.getDeviceName()))).code);
        UsbDevice other = device("/dev/bus/usb/001/004", 0x1234);
        shadowOf(usb).addOrUpdateUsbDevice(other, true);
        assertEquals("NOT_SUPPORTED", ((Dart.Error) dart.call(USB, "open", Map.of("deviceName", other.getDeviceName()))).code);
        UsbDevice noEndpoints = device("/dev/bus/usb/001/005", 0x1A86, new Parcelable[0]);
        shadowOf(usb).addOrUpdateUsbDevice(noEndpoints, true);
        assertEquals("OPEN_FAILED", ((Dart.Error) dart.call(USB, "open", Map.of("deviceName", noEndpoints.getDeviceName()))).code);
        shadowOf(usb).addOrUpdateUsbDevice(cp2102, true);
        assertEquals(true, dart.call(USB, "open", Map.of("deviceName", cp2102.getDeviceName())));
        // Opening an already open port answers true again; close then removes it from ports.
        assertEquals(true, dart.call(USB, "open", Map.of("deviceName", cp2102.getDeviceName())));
        assertEquals(true, dart.call(USB, "close", Map.of("deviceName", cp2102.getDeviceName())));
        assertFalse(UsbPermissionRegistry.ports.containsKey(cp2102.getDeviceName()));
    }

    @Test
    public void portMethodsNeedAnOpenPort() {
        // Each port method on a plugged-in device that was never opened answers NOT_OPEN.
        for (String method : new String[] {"write", "read", "setDTR", "setRTS", "setBaudRate", "flush"}) {
            Object answer = dart.call(USB, method, Map.of("deviceName", cp2102.getDeviceName(), "data", new byte[] {1}));
            assertEquals(method, "NOT_OPEN", ((Dart.Error) answer).code);
        }
        // A write without data is INVALID_ARGUMENT even for a name that is not open, so the
        // argument check runs before the open-port check.
        assertEquals("INVALID_ARGUMENT", ((Dart.Error) dart.call(USB, "write", Map.of("deviceName", "x"))).code);
    }

    @Test
    public void writeReadTransactAndSettingsOnAnEchoingDevice() {
        openWithEcho();
        String name = cp2102.getDeviceName();
        assertEquals(true, dart.call(USB, "write", Map.of("deviceName", name, "data", new byte[] {1, 2, 3})));
        // The read returns exactly what was written; timeoutMs bounds the wait for the first byte.
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) dart.call(USB, "read", Map.of("deviceName", name, "timeoutMs", 500)));
        // transact writes the frame and reads its echo, so the response equals the request.
        assertArrayEquals(new byte[] {7, 8}, (byte[]) dart.call(USB, "transact", Map.of("deviceName", name, "data", new byte[] {7, 8})));
        // transactMany answers one response per frame, in frame order.
        List<?> responses = (List<?>) dart.call(USB, "transactMany", Map.of("deviceName", name, "frames", List.of(new byte[] {4}, new byte[] {5, 6})));
        assertArrayEquals(new byte[] {4}, (byte[]) responses.get(0));
        assertArrayEquals(new byte[] {5, 6}, (byte[]) responses.get(1));
        assertEquals(true, dart.call(USB, "setDTR", Map.of("deviceName", name, "value", true)));
        // The port object keeps the last DTR and RTS values set.
        assertTrue(UsbPermissionRegistry.ports.get(name).dtr);
        assertEquals(true, dart.call(USB, "setRTS", Map.of("deviceName", name, "value", true)));
        assertTrue(UsbPermissionRegistry.ports.get(name).rts);
        assertEquals(true, dart.call(USB, "setBaudRate", Map.of("deviceName", name, "baud", 9600)));
        assertEquals(true, dart.call(USB, "flush", Map.of("deviceName", name)));
    }

    @Test
    public void shortWritesAreErrors() {
        openWithEcho();
        String name = cp2102.getDeviceName();
        // From here every OUT transfer returns -1.
        EchoingConnection.refuseWrites = true;
        assertEquals("WRITE_ERROR", ((Dart.Error) dart.call(USB, "write", Map.of("deviceName", name, "data", new byte[] {1}))).code);
        assertEquals("WRITE_ERROR", ((Dart.Error) dart.call(USB, "transact", Map.of("deviceName", name, "data", new byte[] {1}))).code);
        // transactMany stops at the first failed write, giving a single empty response and no
        // response for the second frame.
        List<?> responses = (List<?>) dart.call(USB, "transactMany", Map.of("deviceName", name, "frames", List.of(new byte[] {4}, new byte[] {5})));
        assertEquals(1, responses.size());
        assertEquals(0, ((byte[]) responses.get(0)).length);
    }

    @Test
    public void requestPermissionIsAnsweredByTheBroadcast() {
        // An unknown name is rejected before any permission request.
        assertEquals("NOT_FOUND", ((Dart.Error) dart.call(USB, "requestPermission", Map.of("deviceName", "/dev/none"))).code);
        String name = cp2102.getDeviceName();
        boolean[] answered = {false};
        io.flutter.plugin.common.MethodCall call = new io.flutter.plugin.common.MethodCall("requestPermission", Map.of("deviceName", name));
        // This call stays unanswered until the permission broadcast arrives, so it goes straight
        // to a PluginCallHandler with a Result that records the granted value instead of through
        // the Dart helper, whose call would keep waiting for the answer.
        new app.bridge.PluginCallHandler(app, 2).onMethodCall(call, new io.flutter.plugin.common.MethodChannel.Result() {
            public void success(Object result) {
                answered[0] = (Boolean) result;
            }

            public void error(String code, String message, Object details) {
            }

            public void notImplemented() {
            }
        });
        // The pending request is kept by device name until the broadcast answers it.
        assertTrue(UsbPermissionRegistry.pendingByName.containsKey(name));
        // After the looper runs, the held result gets true and Dart is told onPermissionChanged
        // with the name and the grant.
        app.sendBroadcast(new Intent("com.quavilor.app.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, cp2102)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answered[0]);
        Dart.Message told = dart.on(USB).get(0);
        assertEquals("onPermissionChanged", told.method);
        assertEquals(Map.of("deviceName", name, "granted", true), told.value);

        shadowOf(usb).addOrUpdateUsbDevice(cp2102, true);
        // Once the device already has permission, requestPermission answers true straight away.
        assertEquals(true, dart.call(USB, "requestPermission", Map.of("deviceName", name)));
    }

    @Test
    public void attachDetachAndScreenBroadcastsReachDart() {
        openWithEcho();
        // All four broadcasts are queued and then handled by one idle.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, cp2102));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, cp2102));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        // Attach and detach give two messages on the usb channel, the second being
        // onDevicesChanged, and the detach also removes the open port from ports.
        assertEquals(2, dart.on(USB).size());
        assertEquals("onDevicesChanged", dart.on(USB).get(1).method);
        assertFalse(UsbPermissionRegistry.ports.containsKey(cp2102.getDeviceName()));
        // Screen off and user present reach the app channel as power.screen with false, then true.
        List<Dart.Message> screen = dart.on(XprsApplication.CHANNEL);
        assertEquals("power.screen", screen.get(0).method);
        assertEquals(false, screen.get(0).value);
        assertEquals(true, screen.get(1).value);
    }
}
