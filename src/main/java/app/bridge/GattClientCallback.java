/*
 * Drives the client side of one GATT connection and reports its progress to the bridge as events.
 * On connect it arms a 12-second setup watchdog and requests a connection priority, a 2M PHY and a
 * 512-byte MTU. The MTU result triggers service discovery. Discovery picks the write and notify
 * characteristics, enables notifications, marks the link ready through paused, emits connected and
 * drains queued writes. A disconnect closes the client and resets the bridge only for its current
 * connection, and every callback returns at once after the bridge is released.
 */
package app.bridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.util.Log;

public final class GattClientCallback extends BluetoothGattCallback {
    public final BleBridge owner;

    public GattClientCallback(BleBridge bridge) {
        this.owner = bridge;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(gatt, "g");
        BleBridge bridge = owner;
        if (bridge.released) {
            return;
        }
        // Only the connected state (2) starts setup; other non-zero states are ignored, and 0 is
        // handled as a disconnect.
        if (newState != 0) {
            if (newState == 2) {
                // The incremented restartCount is the generation the watchdog compares against, so
                // a reconnect turns any older watchdog into a no-op; paused is cleared so the new
                // watchdog can fire.
                int gen = ++bridge.restartCount;
                bridge.paused = false;
                bridge.workerHandler.postDelayed(new DelayedCheckTask(bridge, gen, 2), 12000L);
                try {
                    // Each request is best-effort with exceptions swallowed; service discovery is
                    // started only from onMtuChanged.
                    gatt.requestConnectionPriority(1);
                } catch (Exception ignored) {
                }
                if (Build.VERSION.SDK_INT >= 26) {
                    try {
                        gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                    } catch (Exception ignored) {
                    }
                }
                try {
                    gatt.requestMtu(512);
                } catch (Exception ignored) {
                }
            }
        } else {
            try {
                // The client is closed on every disconnect. The bridge is reset and told only
                // when gatt is its current connection, so a late callback leaves a newer
                // connection intact.
                gatt.close();
            } catch (Exception ignored) {
            }
            if (bridge.gatt == gatt) {
                bridge.gatt = null;
                bridge.writeCharacteristic = null;
                bridge.writeQueue.clear();
                bridge.writing = false;
                // mtu returns to the default ATT value of 23 until the next link negotiates a
                // larger one.
                bridge.mtu = 23;
                bridge.emitEvent(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("event", "disconnected")));
            }
        }
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(gatt, "g");
        BleBridge bridge = owner;
        if (bridge.released) {
            return;
        }
        Log.i("Ble5", "client MTU=" + mtu + " status=" + status);
        // A failed negotiation or an MTU under 23 keeps the previous value, yet discovery still
        // starts, so setup goes on at the smaller MTU.
        if (status == 0 && mtu >= 23) {
            bridge.mtu = mtu;
        }
        try {
            gatt.discoverServices();
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(gatt, "g");
        BleBridge bridge = owner;
        if (bridge.released) {
            return;
        }
        BluetoothGattService svc = gatt.getService(BleBridge.SERVICE_UUID);
        BluetoothGattCharacteristic n = svc != null ? svc.getCharacteristic(BleBridge.NOTIFY_UUID) : null;
        BluetoothGattCharacteristic w = svc != null ? svc.getCharacteristic(BleBridge.WRITE_UUID) : null;
        if (n != null && w != null) {
            // nOk is true when the characteristic under NOTIFY_UUID accepts writes; in that case
            // the two roles are swapped.
            boolean nOk = (n.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
            // The characteristic that accepts writes carries outgoing data; the other one notifies
            BluetoothGattCharacteristic resolvedWrite = nOk ? n : w;
            BluetoothGattCharacteristic resolvedNotify = nOk ? w : n;

            bridge.writeCharacteristic = resolvedWrite;
            bridge.notifyCharacteristic = resolvedNotify;
            // True only when no swap happened; the log line and the CCCD write below depend on it.
            boolean hasDistinctWrite = resolvedWrite == w;

            BluetoothDevice device = gatt.getDevice();
            Log.i("Ble5",
                "GATT discovered FFE0 on " + (device != null ? device.getAddress() : null) +
                    " write=" + (hasDistinctWrite ? "FFF2" : "FFF1") +
                    " props=" + resolvedWrite.getProperties() +
                    " mtu=" + bridge.mtu);

            try {
                gatt.setCharacteristicNotification(resolvedNotify, true);
            } catch (Exception e) {
                Log.w("Ble5", "local notify enable: " + e.getMessage());
            }

            if (hasDistinctWrite) {
                BluetoothGattDescriptor cccd = resolvedNotify.getDescriptor(BleBridge.CLIENT_CONFIG_UUID);
                if (cccd != null) {
                    try {
                        // From API 33 the descriptor value is passed with the write; older
                        // releases need it set on the descriptor object first.
                        if (Build.VERSION.SDK_INT >= 33) {
                            gatt.writeDescriptor(
                                    cccd,
                                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        } else {
                            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(cccd);
                        }
                    } catch (Exception e) {
                        Log.w("Ble5", "cccd write: " + e.getMessage());
                    }
                }
            }
            // paused marks setup complete, which disarms the 12-second watchdog for this
            // connection before queued writes are drained.
            bridge.paused = true;
            bridge.emitEvent(kotlin.collections.MapsKt.mapOf(
                    new kotlin.Pair("event", "connected"),
                    new kotlin.Pair("mtu", bridge.mtu)));
            bridge.drainWriteQueue();
            return;
        }

        // Without both characteristics the link is unusable, so it is dropped and reported as
        // disconnected.
        Log.e("Ble5", "peer missing FFE0/FFF1/FFF2");
        bridge.disconnect();
        bridge.emitEvent(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("event", "disconnected")));
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(gatt, "g");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ch, "ch");
        BleBridge bridge = owner;
        if (bridge.released) {
            return;
        }
        if (status != 0) {
            Log.w("Ble5", "onCharacteristicWrite status=" + status);
        }
        // Follow-up to a finished write runs on the worker handler as BleTask kind 4 whatever the
        // status, so a failed write is logged but does not hold back that follow-up.
        bridge.workerHandler.post(new BleTask(bridge, 4));
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(gatt, "g");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(descriptor, "descriptor");
        BleBridge bridge = owner;
        if (bridge.released) {
            return;
        }
        // Only the client configuration descriptor completes setup; its write status is logged but
        // not checked, and a second connected event, without mtu, is emitted.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(descriptor.getUuid(), BleBridge.CLIENT_CONFIG_UUID)) {
            return;
        }
        Log.i("Ble5", "CCCD write status=" + status + " — link ready");
        bridge.paused = true;
        bridge.emitEvent(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("event", "connected")));
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(gatt, "g");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(characteristic, "ch");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        BleBridge bridge = owner;
        if (bridge.released) {
            return;
        }

        // Only notifications from the resolved notify characteristic are forwarded; before
        // discovery notifyCharacteristic is null, so nothing matches.
        if (kotlin.jvm.internal.Intrinsics.areEqual(characteristic.getUuid(), bridge.notifyCharacteristic != null ? bridge.notifyCharacteristic.getUuid() : null)) {
            bridge.emitEvent(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("event", "data"), new kotlin.Pair("data", value)));
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(gatt, "g");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(characteristic, "ch");
        BleBridge bridge = owner;
        if (bridge.released) {
            return;
        }
        BluetoothGattCharacteristic notify = bridge.notifyCharacteristic;
        if (kotlin.jvm.internal.Intrinsics.areEqual(characteristic.getUuid(), notify != null ? notify.getUuid() : null)) {
            // This older overload reads the value from the characteristic, and a null value is
            // sent as an empty array.
            byte[] value = characteristic.getValue();
            bridge.emitEvent(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("event", "data"), new kotlin.Pair("data", value == null ? new byte[0] : value)));
        }
    }
}
