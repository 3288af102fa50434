/*
 * Posted job that does one of several follow-ups, chosen by kind. Kind 0 sends an MTU change to
 * Flutter over a pigeon BasicMessageChannel. Kind 1 asks for Wi-Fi Direct group info again with
 * one retry fewer. Kind 2 completes a pending GATT service discovery. Kind 3 and any other kind
 * call an owner's deferred action. The int field means something different for each kind: the MTU,
 * the remaining retries, the GATT status or a request id. Target and arg are cast by kind, so a
 * kind paired with the wrong object types fails with ClassCastException when the task runs.
 */
package app.ble.peripheral;

import app.ble.central.CentralGattOwner;
import app.ble.central.CentralManager;
import app.bridge.WifiDirectBridge;
import app.callbacks.Reply;
import app.deferred.DeferredAction;
import app.deferred.DeferredOwner;
import app.mapping.DeviceMapper;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import kotlin.jvm.functions.Function1;
import u1.ResultWrapper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

public final class CallbackTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;
    public final int nativeHandle;

    // kind 3: runs the owner's deferred action
    public CallbackTask(DeferredOwner owner, int requestId, Object value) {
        this.kind = 3;
        this.target = owner;
        this.nativeHandle = requestId;
        this.arg = value;
    }

    public CallbackTask(int nativeHandle, int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.nativeHandle = nativeHandle;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        Object arg = this.arg;
        int nativeHandle = this.nativeHandle;

        switch (kind) {
            case 0: {
                PeripheralState state = (PeripheralState) target;
                String deviceId = (String) arg;
                CallbackChannel callback = state.channel;
                if (callback != null) {
                    // The MTU arrives in nativeHandle and is widened to long, so the message list
                    // holds a Long next to the device id.
                    long mtu = nativeHandle;
                    Reply onDone = new Reply(4);
                    String suffix = callback.channelName;
                    // An empty suffix leaves the bare channel name; a suffix "a" gives the name
                    // ending in onMtuChange.a.
                    String channelName = "dev.flutter.pigeon.ble_peripheral.BleCallback.onMtuChange".concat(
                            suffix.length() > 0 ? ".".concat(suffix) : "");
                    BinaryMessenger messenger = callback.messenger;
                    MessageCodec codec = DeviceMapper.getCodec();
                    new BasicMessageChannel(messenger, channelName, codec, null)
                            .send(kotlin.collections.CollectionsKt.listOf(new Object[] {deviceId, mtu}), new ReplyHandler(onDone, channelName, 2));
                }
                break;
            }
            case 1: {
                WifiDirectBridge bridge = (WifiDirectBridge) target;
                io.flutter.plugin.common.MethodChannel.Result result = (io.flutter.plugin.common.MethodChannel.Result) arg;
                // Each pass lowers the count by one before asking again, and GattResultCallback
                // posts this task only while its count is above zero, so the retries always end.
                nativeHandle--;
                bridge.requestGroup(new GattResultCallback(result, nativeHandle, bridge));
                break;
            }
            case 2: {
                CentralGattOwner owner = (CentralGattOwner) target;
                BluetoothGatt gatt = (BluetoothGatt) arg;
                CentralManager central = owner.manager;
                String address = gatt.getDevice().getAddress();
                // Removing the entry means a discovery completes at most once; a second result for
                // the same address finds nothing and is ignored.
                Function1 callback = (Function1) central.pendingDiscoveries.remove(address);
                if (callback != null) {
                    // Any non-zero status fails the callback, and the status is put in the
                    // message, e.g. "Discover GATT failed with status: 129".
                    if (nativeHandle != 0) {
                        String message = "Discover GATT failed with status: " + nativeHandle;
                        callback.invoke(new ResultWrapper(kotlin.ResultKt.createFailure(new IllegalStateException(message))));
                    } else {
                        List<BluetoothGattService> services = gatt.getServices();

                        // The services are registered with the manager before the callback is
                        // invoked with their mapped form.
                        for (BluetoothGattService service : services) {
                            central.addService(address, service);
                        }

                        ArrayList mappedServices = new ArrayList<>(services.size());

                        for (BluetoothGattService service : services) {
                            mappedServices.add(DeviceMapper.map(service));
                        }

                        callback.invoke(new ResultWrapper(mappedServices));
                    }
                }
                break;
            }
            default: {
                // Kind 3, set by the three-argument constructor, and any unknown kind end up here
                // and pass the request id and value to the owner's action.
                DeferredOwner owner = (DeferredOwner) target;
                ((DeferredAction) owner.action).invoke(nativeHandle, arg);
                break;
            }
        }
    }
}
