/*
 * Starts BLE advertising for the peripheral in a single run. It may rename the local adapter, then
 * builds connectable advertise settings, an advertising packet and a scan response packet, and
 * hands all three to the shared advertiser with the peripheral's advertise callback. Every input
 * is captured at construction, so an instance is meant to be posted to a thread and run once. The
 * outcome of the start request arrives later through PeripheralState.advertiseCallback, not from
 * run().
 */
package app.ble.peripheral;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.ParcelUuid;

import java.util.Iterator;
import java.util.List;

public final class AdvertiseStarter implements Runnable {

    public final String deviceName;

    /**
     * Advertising timeout in milliseconds; a null value is passed to the settings as 0.
     */
    public final Long timeoutMillis;

    public final ManufacturerData manufacturerData;

    public final List serviceUuids;

    public final PeripheralState peripheral;

    /**
     * When true the manufacturer data goes into the scan response packet; otherwise it goes into
     * the main advertising packet.
     */
    public final boolean scanResponse;

    public AdvertiseStarter(
        String deviceName,
        Long timeoutMillis,
        ManufacturerData manufacturerData,
        List serviceUuids,
        PeripheralState peripheral,
        boolean scanResponse
    ) {
        this.deviceName = deviceName;
        this.timeoutMillis = timeoutMillis;
        this.manufacturerData = manufacturerData;
        this.serviceUuids = serviceUuids;
        this.peripheral = peripheral;
        this.scanResponse = scanResponse;
    }

    public final void run() {
        BluetoothLeAdvertiser bluetoothLeAdvertiser = null;
        // The adapter is renamed before the packets are built because setIncludeDeviceName
        // advertises the adapter's current name, not a value carried in the data. A missing
        // manager or adapter silently skips the rename.
        if (this.deviceName != null) {
            PeripheralState peripheralState = this.peripheral;
            BluetoothManager bluetoothManager = peripheralState.manager;
            if (bluetoothManager != null) {
                BluetoothAdapter adapter = bluetoothManager.getAdapter();
                if (adapter != null) {
                    adapter.setName(this.deviceName);
                }
            }
        }
        AdvertiseSettings.Builder connectable = new AdvertiseSettings.Builder()
            .setTxPowerLevel(3)
            .setConnectable(true);
        Long l = this.timeoutMillis;
        // A null timeout becomes 0, and a non-null one is narrowed from long to int for the
        // setter.
        AdvertiseSettings build = connectable.setTimeout(l != null ? (int) l.longValue() : 0)
            .setAdvertiseMode(2)
            .build();
        // includeDeviceName2 becomes the advertising packet and includeDeviceName the scan
        // response. Both carry the name only when one was given, and neither carries TX power.
        AdvertiseData.Builder includeDeviceName2 = new AdvertiseData.Builder()
            .setIncludeTxPowerLevel(false)
            .setIncludeDeviceName(this.deviceName != null);
        AdvertiseData.Builder includeDeviceName = new AdvertiseData.Builder()
            .setIncludeTxPowerLevel(false)
            .setIncludeDeviceName(this.deviceName != null);
        ManufacturerData manufacturerData = this.manufacturerData;
        if (manufacturerData != null) {
            byte[] data = manufacturerData.payload;
            long j = manufacturerData.companyId;
            if (this.scanResponse) {
                includeDeviceName.addManufacturerData((int) j, data);
            } else {
                includeDeviceName2.addManufacturerData((int) j, data);
            }
        }
        // Service UUIDs go only into the advertising packet. Each element is cast to String and
        // parsed; a malformed string makes ParcelUuid.fromString throw, which aborts run() before
        // advertising starts.
        Iterator it = this.serviceUuids.iterator();
        while (it.hasNext()) {
            includeDeviceName2.addServiceUuid(
                ParcelUuid.fromString((String) it.next())
            );
        }
        PeripheralState peripheralState2 = this.peripheral;
        BluetoothLeAdvertiser bluetoothLeAdvertiser2 = peripheralState2.advertiser;
        if (bluetoothLeAdvertiser2 != null) {
            bluetoothLeAdvertiser = bluetoothLeAdvertiser2;
        }
        // Without an advertiser nothing is started and the callback is never invoked.
        if (bluetoothLeAdvertiser != null) {
            bluetoothLeAdvertiser.startAdvertising(build, includeDeviceName2.build(), includeDeviceName.build(), peripheralState2.advertiseCallback);
        }
    }
}
