/*
 * Robolectric tests that drive BleBridge the way the Flutter side would. Each test sends method
 * calls through the Dart helper on the ble5 channel and checks three things: the decoded answers,
 * the bridge's own fields, and the state that Robolectric's Bluetooth shadows record. Events the
 * bridge pushes to Dart are read back from the scan and GATT event channels. Callbacks the radio
 * would raise are made by calling the bridge's callback objects directly. Counters come back in
 * radioStatus as Long values, so they are compared with 1L, not 1.
 */
package com.quavilor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import app.bridge.BleBridge;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * The method channel that every call() goes to; SCAN and GATT are event channels, and each one
     * records events only after a "listen" call has opened it.
     */
    private static final String BLE = "com.quavilor.app/ble5";
    private static final String SCAN = "com.quavilor.app/ble5_scan";
    private static final String GATT = "com.quavilor.app/ble5_gatt";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    /**
     * A new Dart for each test instance replaces the engine's Dart-side hook, so messages from
     * earlier tests do not pile up; as a field initialiser it runs before start() builds the
     * activity.
     */
    private final Dart dart = new Dart();
    private BleBridge bridge;

    @Before
    public void start() {
        // The adapter is set on and able to do extended advertising before the activity is built,
        // which is why the tests expect the 1650-byte data length.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setIsLeExtendedAdvertisingSupported(true);
        // setup() runs the activity's onCreate, which configures the engine and creates the bridge
        // that every test inspects.
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().bleBridge;
    }

    private Object call(String method, Map<String, ?> arguments) {
        return dart.call(BLE, method, arguments);
    }

    /**
     * Polls for up to 5 s, idling the main looper between checks, and returns whatever has arrived
     * even if that is fewer than count; callers then index into the list, which fails with an
     * index error rather than an assertion.
     */
    private List<Dart.Message> until(String channel, int count) {
        long end = System.currentTimeMillis() + 5000;
        while (dart.on(channel).size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dart.sleep(5);
        }
        return dart.on(channel);
    }

    @Test
    public void supportedFollowsTheAdapter() {
        // With the adapter on, supported is true; once it is off the answer is null, yet
        // maxPayload still gives 1650 - 8 = 1642.
        assertEquals(true, call("supported", null));
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        assertNull(call("supported", null));
        assertEquals(1650 - 8, call("maxPayload", null));
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // A second bridge on the cached engine's executor; the calls that follow expect it to
        // answer on the same channel, now with Bluetooth unsupported, so supported is false and
        // maxPayload is 31 - 8 = 23.
        new BleBridge(app, engine.EngineCache.getInstance().get(XprsApplication.ENGINE_ID).getDartExecutor());
        assertEquals(false, call("supported", null));
        assertEquals(31 - 8, call("maxPayload", null));
    }

    @Test
    public void advertiseFrameQueuesTheFrameOrRefusesIt() {
        // A frame with no subtype or data is rejected with the error code ARG, not with false.
        assertEquals("ARG", ((Dart.Error) call("advertiseFrame", Map.of("key", "k"))).code);
        assertEquals(true, call("advertiseFrame", Map.of("key", "k1", "subtype", 7, "data", new byte[] {1, 2})));
        assertTrue(bridge.pendingDevices.containsKey("k1"));
        // The aired manufacturer data under id 0xFFFF is the '>' marker, then the subtype, then
        // the payload: subtype 7 with {1, 2} gives {'>', 7, 1, 2}.
        byte[] aired = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getManufacturerSpecificData().get(0xFFFF);
        assertArrayEquals(new byte[] {'>', 7, 1, 2}, aired);

        // 1643 bytes is one more than the 1642-byte maxPayload, so the frame is refused with
        // false; advFailures counts it and advLastError explains it.
        assertEquals(false, call("advertiseFrame", Map.of("key", "big", "subtype", 1, "data", new byte[1643])));
        Map<?, ?> status = (Map<?, ?>) call("radioStatus", null);
        assertEquals(1L, status.get("advFailures"));
        assertTrue(((String) status.get("advLastError")).startsWith("frame too large"));

        // Removing the only queued frame empties pendingDevices and leaves no advertising set
        // pending.
        assertEquals(true, call("removeFrame", Map.of("key", "k1")));
        assertTrue(bridge.pendingDevices.isEmpty());
        assertFalse(bridge.advertSetPending);
        assertEquals(true, call("stopAdvertise", null));
    }

    @Test
    public void scanResultsReachTheScanSinkOncePerWindow() throws Exception {
        dart.call(SCAN, "listen", null);
        assertEquals(true, call("startScan", null));
        assertNotNull(bridge.scanCallback);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // One manufacturer-specific field under id 0xFFFF, laid out as advertiseFrame airs it: the
        // '>' marker, subtype 9 and payload {42}.
        byte[] record = {6, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, '>', 9, 42};
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0L);
        // The same result delivered twice: scanResults counts both, but only one event reaches the
        // scan sink and the second is counted in rxDedup.
        bridge.scanCallback.onScanResult(1, result);
        bridge.scanCallback.onScanResult(1, result);
        Dart.Message event = until(SCAN, 1).get(0);
        Map<?, ?> found = (Map<?, ?>) event.value;
        assertEquals("00:11:22:33:44:55", found.get("addr"));
        assertEquals(-60, found.get("rssi"));
        assertEquals(9, found.get("subtype"));
        assertArrayEquals(new byte[] {42}, (byte[]) found.get("data"));
        Map<?, ?> status = (Map<?, ?>) call("radioStatus", null);
        assertEquals(1L, status.get("rxEmitted"));
        assertEquals(1L, status.get("rxDedup"));
        assertEquals(2L, status.get("scanResults"));
        assertEquals(1, dart.on(SCAN).size());

        assertEquals(true, call("stopScan", null));
        assertNull(bridge.scanCallback);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void modesAreClampedAndAnswered() {
        // Modes are clamped: 5 becomes 2 and -3 becomes 0; the clamped value is both answered and
        // stored.
        assertEquals(2, call("setScanMode", Map.of("mode", 5)));
        assertEquals(2, bridge.scanMode);
        assertEquals(0, call("setPresenceMode", Map.of("mode", -3)));
        assertEquals(0, bridge.advertMode);
    }

    @Test
    public void serverStartsWithItsServiceAdvertAndLegacyScan() {
        assertEquals(true, call("startServer", Map.of("callsign", "N0CALL")));
        BluetoothGattService service = bridge.gattServer.getService(BleBridge.SERVICE_UUID);
        assertNotNull(service.getCharacteristic(BleBridge.NOTIFY_UUID));
        assertNotNull(service.getCharacteristic(BleBridge.WRITE_UUID).getDescriptor(BleBridge.CLIENT_CONFIG_UUID));
        // The service advert carries '>' at index 0 and the callsign from index 2 onward; byte 1
        // is not checked.
        byte[] advert = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getManufacturerSpecificData().get(0xFFFF);
        assertEquals('>', advert[0]);
        assertEquals("N0CALL", new String(advert, 2, advert.length - 2));
        assertEquals(true, call("startLegacyScan", null));
        assertNotNull(bridge.legacyScanCallback);
        assertEquals(true, ((Map<?, ?>) call("radioStatus", null)).get("gattServerUp"));

        assertEquals(true, call("stopServer", null));
        assertNull(bridge.gattServer);
        assertEquals(true, call("stopLegacyScan", null));
        assertNull(bridge.legacyScanCallback);
    }

    @Test
    public void gattClientConnectsAndReportsItsEvents() {
        dart.call(GATT, "listen", null);
        // gattConnect without an address is an ARG error; with no link, gattWrite and serverNotify
        // answer false.
        assertEquals("ARG", ((Dart.Error) call("gattConnect", Map.of())).code);
        assertEquals(false, call("gattWrite", Map.of("data", new byte[] {1})));
        assertEquals(false, call("serverNotify", Map.of("data", new byte[] {1})));
        assertEquals(true, call("gattConnect", Map.of("address", "00:11:22:33:44:66")));
        BluetoothGatt gatt = bridge.gatt;
        assertNotNull(gatt);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleBridge.NOTIFY_UUID, 16, 1);
        bridge.notifyCharacteristic = notify;
        // A notification on the client callback should appear as a "data" event holding the
        // changed bytes.
        bridge.advertCheckTask.onCharacteristicChanged(gatt, notify, new byte[] {5});
        bridge.mtu = 185;
        BluetoothGatt older = adapter.getRemoteDevice("00:11:22:33:44:55").connectGatt(app, false, bridge.advertCheckTask);
        // A disconnect reported for a GATT object other than the current one must leave mtu alone
        // and send no event; only two events are awaited, and the second is the current link's
        // "disconnected".
        bridge.advertCheckTask.onConnectionStateChange(older, 0, BluetoothGatt.STATE_DISCONNECTED);
        assertEquals(185, bridge.mtu);
        // Disconnecting the current GATT clears bridge.gatt and sends a bare disconnected event.
        bridge.advertCheckTask.onConnectionStateChange(gatt, 0, BluetoothGatt.STATE_DISCONNECTED);
        List<Dart.Message> events = until(GATT, 2);
        assertEquals("data", ((Map<?, ?>) events.get(0).value).get("event"));
        assertArrayEquals(new byte[] {5}, (byte[]) ((Map<?, ?>) events.get(0).value).get("data"));
        assertEquals(Map.of("event", "disconnected"), events.get(1).value);
        assertNull(bridge.gatt);
        assertEquals(true, call("gattDisconnect", null));
    }

    @Test
    public void gattServerTakesACentralsWrites() {
        dart.call(GATT, "listen", null);
        call("startServer", Map.of());
        BluetoothDevice central = adapter.getRemoteDevice("00:11:22:33:44:77");
        // A central connecting to the server is kept as serverDevice and reported as a "connected"
        // event before its writes.
        bridge.notifyTask.onConnectionStateChange(central, 0, android.bluetooth.BluetoothProfile.STATE_CONNECTED);
        assertEquals(central, bridge.serverDevice);
        BluetoothGattCharacteristic writable = bridge.gattServer.getService(BleBridge.SERVICE_UUID).getCharacteristic(BleBridge.NOTIFY_UUID);
        // A write request that needs a response yields exactly one server response and a "data"
        // event with the written bytes.
        bridge.notifyTask.onCharacteristicWriteRequest(central, 1, writable, false, true, 0, new byte[] {9});
        List<Dart.Message> events = until(GATT, 2);
        assertEquals("connected", ((Map<?, ?>) events.get(0).value).get("event"));
        assertEquals("data", ((Map<?, ?>) events.get(1).value).get("event"));
        assertArrayEquals(new byte[] {9}, (byte[]) ((Map<?, ?>) events.get(1).value).get("data"));
        assertEquals(1, shadowOf(bridge.gattServer).getResponses().size());
        assertTrue(bridge.reconnecting);

        // Once the central disconnects, serverDevice is cleared, so serverNotify has no one to
        // send to and answers false.
        bridge.notifyTask.onConnectionStateChange(central, 0, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED);
        assertNull(bridge.serverDevice);
        assertEquals(false, call("serverNotify", Map.of("data", new byte[] {1})));
    }

    @Test
    public void radioStatusHasEveryKey() {
        Map<?, ?> status = (Map<?, ?>) call("radioStatus", null);
        for (String key : new String[] {"advOnAir", "advAttempts", "advFailures", "advAired", "advAiredBySubtype",
                "advAiredSuppressed", "advLastError", "adapterState", "adapterRestarts", "advDead", "scanResults",
                "lastScanResultAgeMs", "rxEmitted", "rxNoSink", "rxNoMfg", "rxMarker", "rxDedup", "scanning", "scanMode",
                "scanDead", "scanFailures", "scanLastFailCode", "maxDataLen", "gattServerUp", "legacyAdvOnAir",
                "legacyAdvFailures", "legacyAdvLastError", "legacyScanning"}) {
            assertTrue(key, status.containsKey(key));
        }
        assertEquals(BluetoothAdapter.STATE_ON, status.get("adapterState"));
        assertEquals(1650, status.get("maxDataLen"));
    }

    /**
     * An OFF then ON broadcast pair counts as one adapter restart, which is reported on the GATT
     * channel with restarts 1L.
     */
    @Test
    public void adapterBackOnIsToldToDart() {
        dart.call(GATT, "listen", null);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Dart.Message event = until(GATT, 1).get(0);
        assertEquals(Map.of("event", "adapterRestarted", "restarts", 1L), event.value);
    }
}
