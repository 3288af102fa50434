/*
 * Filters BLE scan results for BleBridge and forwards matching adverts to Dart. Each result stamps
 * the bridge's advert and retry times. It then passes checks for manufacturer data, the marker,
 * the duplicate window and a sink, and each rejection bumps its own counter. A scan failure clears
 * the callback and scanner fields only if this handler is still the current one.
 */
package app.bridge;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import io.flutter.plugin.common.EventChannel;

import java.util.Arrays;
import java.util.List;

/**
 * Scan results of BleBridge (kind 0 the legacy scan, 1 the extended scan): manufacturer 0xFFFF
 * data that starts with the '>' marker goes, once per key within the duplicate window, to the
 * scan sink on the main thread as {addr, rssi, subtype, data}. Counts what radioStatus reports.
 */
public final class ScanCallbackHandler extends ScanCallback {
    public final BleBridge bridge;
    public final int kind;

    public ScanCallbackHandler(BleBridge bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (bridge.released) {
            return;
        }
        long now = System.currentTimeMillis();
        bridge.eventCount.incrementAndGet();
        bridge.lastAdvertTime = now;
        bridge.lastRetryTime = now;
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(0xFFFF);
        if (data == null) {
            bridge.writeCount.incrementAndGet();
            return;
        }
        // Byte 0 is the marker and byte 1 the subtype, so at least two bytes are needed. For
        // example [>, 5, a, b] gives subtype 5 and data [a, b], and a two-byte advert gives empty
        // data.
        if (data.length < 2 || data[0] != '>') {
            bridge.notifyFailCount.incrementAndGet();
            return;
        }
        String address = result.getDevice().getAddress();
        // The key joins the address with the payload text, so a device counts again as soon as its
        // data changes.
        if (!BleBridge.acceptDevice(bridge, address + Arrays.toString(data), now)) {
            bridge.writeFailCount.incrementAndGet();
            return;
        }
        EventChannel.EventSink sink = bridge.statusSink;
        if (sink == null) {
            bridge.notifyCount.incrementAndGet();
            return;
        }
        bridge.scanErrorCount.incrementAndGet();
        // The mask reads the subtype as unsigned, so byte -1 becomes 255.
        bridge.mainHandler.post(new app.ble.peripheral.WriteRequestRunnable(bridge, sink, address, result.getRssi(),
                data[1] & 0xff, Arrays.copyOfRange(data, 2, data.length)));
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            onScanResult(0, result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        Log.e("Ble5", (kind == 0 ? "legacy" : "extended") + " scan failed: " + errorCode);
        // A legacy failure is not counted in scanCount or scanLastFailCode.
        if (kind == 0) {
            if (bridge.legacyScanCallback == this) {
                bridge.legacyScanCallback = null;
            }
            return;
        }
        bridge.scanCount++;
        bridge.scanLastFailCode = errorCode;
        if (bridge.scanCallback == this) {
            bridge.scanCallback = null;
            bridge.scanner = null;
        }
    }
}
