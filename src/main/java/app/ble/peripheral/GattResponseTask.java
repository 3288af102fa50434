/*
 * Posted job that finishes GATT work, chosen by kind. It answers a descriptor read on the
 * peripheral's GATT server, drops a central that stayed silent, or completes a pending
 * characteristic or descriptor write for the central manager. The fields target, source and device
 * hold different types for each kind. The descriptor-write constructor stores them in a different
 * order from the general one, so the default branch reads the owner from source and the descriptor
 * from target. Pending write callbacks are stored per device address and keyed by the object's
 * hash code, and they are removed when completed so each one resolves once.
 */
package app.ble.peripheral;

import app.ble.central.CentralGattOwner;
import app.ble.central.CentralManager;
import app.bridge.BleBridge;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import u1.ResultWrapper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.os.Parcelable;
import android.util.Log;

import java.util.Locale;
import java.util.Map;

public final class GattResponseTask implements Runnable {
    public final Object target;
    public final Object source;
    public final int nativeHandle;
    public final int kind;
    public final Object device;

    /**
     * General constructor for kinds 0 and 2; run casts the three objects without checks, so
     * callers must pass the types that kind expects.
     */
    public GattResponseTask(Object target, Object source, Parcelable device, int nativeHandle, int kind) {
        this.kind = kind;
        this.target = target;
        this.source = source;
        this.device = device;
        this.nativeHandle = nativeHandle;
    }

    /**
     * Kind 3: the owner goes into source and the descriptor into target, the reverse of the kind 2
     * layout.
     */
    public GattResponseTask(CentralGattOwner owner, BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        this.kind = 3;
        this.source = owner;
        this.device = gatt;
        this.target = descriptor;
        this.nativeHandle = status;
    }

    /**
     * Kind 1: nativeHandle holds the bridge's retry count at the moment the task was scheduled.
     */
    public GattResponseTask(BleBridge state, int requestId, String deviceAddr, BluetoothDevice bluetoothDevice) {
        this.kind = 1;
        this.target = state;
        this.nativeHandle = requestId;
        this.source = deviceAddr;
        this.device = bluetoothDevice;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        switch (kind) {
            case 0: {
                BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) this.target;
                PeripheralState state = (PeripheralState) this.source;
                BluetoothDevice device = (BluetoothDevice) this.device;
                int requestId = this.nativeHandle;

                // The lookup key is the UUID string lower-cased with Locale.ROOT, so keys in
                // BleCommand.responses must be lower case to match.
                String uuidStr = descriptor.getUuid().toString().toLowerCase(Locale.ROOT);
                byte[] customValue = (byte[]) BleCommand.responses.get(uuidStr);

                if (customValue != null) {
                    // With no server open, nothing is sent and the read gets no reply.
                    BluetoothGattServer server = state.gattServer;
                    if (server != null) {
                        // A configured value is returned with GATT_SUCCESS and offset 0, whatever
                        // offset was requested.
                        server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, customValue);
                    }
                } else {
                    BluetoothGattServer server = state.gattServer;
                    if (server != null) {
                        // The failure reply still carries state.defaultValue.
                        server.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, state.defaultValue);
                    }
                }
                break;
            }
            case 1: {
                BleBridge state = (BleBridge) this.target;
                int retryCount = this.nativeHandle;
                String macAddr = (String) this.source;
                BluetoothDevice device = (BluetoothDevice) this.device;

                // The task acts only if the bridge is not released and the retry count has not
                // moved on; a task scheduled with count 2 after the count became 3 does nothing.
                if (!state.released && state.notifyRetryCount == retryCount) {
                    BluetoothDevice serverDevice = state.serverDevice;
                    String serverMac = serverDevice != null ? serverDevice.getAddress() : null;

                    // Only the address currently held as the server device is dropped, and never
                    // while a reconnect is under way.
                    if (Intrinsics.areEqual(serverMac, macAddr) && !state.reconnecting) {
                        Log.w("Ble5", "server: silent central " + macAddr + " — dropping (blocked 10min)");
                        // The address is blocked until 600000 ms (ten minutes) from now.
                        state.pendingByKey.put(macAddr, System.currentTimeMillis() + 600000L);
                        // Errors from cancelConnection are swallowed, so the task ends normally
                        // and the block stays recorded.
                        try {
                            BluetoothGattServer server = state.gattServer;
                            if (server != null) {
                                server.cancelConnection(device);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                break;
            }
            case 2: {
                CentralGattOwner owner = (CentralGattOwner) this.target;
                BluetoothGatt gatt = (BluetoothGatt) this.source;
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) this.device;
                int status = this.nativeHandle;

                CentralManager mgr = owner.manager;
                String address = gatt.getDevice().getAddress();
                // The hash code, widened to long, must equal the key used when the write was
                // registered, or the callback is not found.
                long key = characteristic.hashCode();

                Map<?, ?> deviceMap = (Map<?, ?>) mgr.characteristicWrites.get(address);
                if (deviceMap != null) {
                    Function1 func = (Function1) deviceMap.remove(Long.valueOf(key));
                    if (func != null) {
                        // Status 0 is GATT_SUCCESS; any other status fails the callback with the
                        // status in its message.
                        if (status == 0) {
                            func.invoke(new ResultWrapper(Unit.INSTANCE));
                        } else {
                            func.invoke(new ResultWrapper(
                                    kotlin.ResultKt.createFailure(new IllegalStateException("Write characteristic failed with status: " + status + "."))
                            ));
                        }
                    }
                }
                break;
            }
            default: {
                // Kind 3 and any unknown kind use the descriptor-write layout from the
                // four-argument constructor.
                CentralGattOwner owner = (CentralGattOwner) this.source;
                BluetoothGatt gatt = (BluetoothGatt) this.device;
                BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) this.target;
                int status = this.nativeHandle;

                CentralManager mgr = owner.manager;
                String address = gatt.getDevice().getAddress();
                long key = descriptor.hashCode();

                // Same pattern as the characteristic case, but it uses the separate
                // descriptorWrites map.
                Map<?, ?> deviceMap = (Map<?, ?>) mgr.descriptorWrites.get(address);
                if (deviceMap != null) {
                    Function1 func = (Function1) deviceMap.remove(Long.valueOf(key));
                    if (func != null) {
                        if (status == 0) {
                            func.invoke(new ResultWrapper(Unit.INSTANCE));
                        } else {
                            func.invoke(new ResultWrapper(
                                    kotlin.ResultKt.createFailure(new IllegalStateException("Write descriptor failed with status: " + status + "."))
                            ));
                        }
                    }
                }
                break;
            }
        }
    }
}
