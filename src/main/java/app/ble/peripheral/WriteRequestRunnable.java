/*
 * Delivers one event from a platform callback to Flutter, with kind choosing what the fields hold.
 * Kind 0 forwards a GATT write request, with the written bytes, to the BleCallback API over a
 * Pigeon channel and leaves the answer to a ProgressCollectorStep. Kind 1 reuses the same fields
 * to carry a scan result and pushes it to the bridge's event sink, provided the bridge is still
 * live and that sink is still the current one.
 */
package app.ble.peripheral;

import io.flutter.plugin.common.BasicMessageChannel;
import kotlin.jvm.internal.Intrinsics;
import I0.PigeonReplyHandler;
import app.bridge.BleBridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.io.Serializable;

import app.mapping.DeviceMapper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MessageCodec;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class WriteRequestRunnable implements Runnable {

    public final int kind;

    /**
     * A PeripheralState for kind 0, and a BleBridge for kind 1.
     */
    public final Object peripheral;

    /**
     * Kind 0: the remote BluetoothDevice; kind 1: the EventSink that was current when the event
     * was created.
     */
    public final Object device;

    /**
     * Kind 0: the written characteristic; kind 1: the device address string.
     */
    public final Object characteristic;

    /**
     * Kind 0: the GATT request id; kind 1: the RSSI.
     */
    public final int requestId;

    public final byte[] value;

    /**
     * Kind 0: the write offset; kind 1: the subtype.
     */
    public final int offset;

    public WriteRequestRunnable(
        PeripheralState peripheral,
        BluetoothDevice device,
        BluetoothGattCharacteristic characteristic,
        int requestId,
        byte[] value,
        int offset
    ) {
        this.kind = 0;
        this.peripheral = peripheral;
        this.device = device;
        this.characteristic = characteristic;
        this.requestId = requestId;
        this.value = value;
        this.offset = offset;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PeripheralState peripheralState = (PeripheralState) this.peripheral;
                BluetoothDevice bluetoothDevice = (BluetoothDevice) this.device;
                BluetoothGattCharacteristic bluetoothGattCharacteristic = (BluetoothGattCharacteristic) this.characteristic;
                CallbackChannel callbackChannel = peripheralState.channel;
                // With no callback channel the write is dropped here, and no GATT response is
                // sent.
                if (callbackChannel != null) {
                    String address = bluetoothDevice.getAddress();
                    Intrinsics.checkNotNullExpressionValue(address, "getAddress(...)");
                    String string = bluetoothGattCharacteristic.getUuid().toString();
                    Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                    long requestId = this.requestId;
                    // The offset goes to the responder, not into the message, so Dart sees only
                    // the address, UUID, request id and value.
                    ProgressCollectorStep responder = new ProgressCollectorStep(peripheralState, bluetoothDevice, this.offset, 1);
                    String suffix = callbackChannel.channelName;
                    // An empty suffix gives the bare channel name; otherwise "." and the suffix
                    // are appended.
                    String channelName = String.join("", 
                        "dev.flutter.pigeon.ble_peripheral.BleCallback.onWriteRequest",
                        suffix.length() > 0 ? ".".concat(suffix) : ""
                    );
                    BinaryMessenger messenger = callbackChannel.messenger;
                    MessageCodec codec = DeviceMapper.getCodec();
                    new BasicMessageChannel(messenger, channelName, codec, null)
                        .send(CollectionsKt.listOf(new Serializable[]{address, string, requestId, this.value}), new PigeonReplyHandler(responder, 2, channelName));
                    return;
                }
                return;
            default:
                BleBridge bridge = (BleBridge) this.peripheral;
                EventChannel.EventSink listener = (EventChannel.EventSink) this.device;
                String address = (String) this.characteristic;
                int rssi = this.requestId;
                int subtype = this.offset;
                byte[] data = this.value;
                // The sink is compared by identity, so an event created before the listener
                // changed or the bridge was released is silently discarded.
                if (!bridge.released && bridge.statusSink == listener) {
                    try {
                        // Any exception from the sink is logged with its message and the event is
                        // dropped, so a failing listener cannot break the calling thread.
                        listener.success(MapsKt.mapOf(
                            new Pair("addr", address),
                            new Pair("rssi", Integer.valueOf(rssi)),
                            new Pair("subtype", Integer.valueOf(subtype)),
                            new Pair("data", data)
                        ));
                        return;
                    } catch (Throwable error) {
                        Log.w("Ble5", "scan event dropped: " + error.getMessage());
                        return;
                    }
                }
                return;
        }
    }

    public WriteRequestRunnable(
        BleBridge manager,
        EventChannel.EventSink listener,
        String address,
        int rssi,
        int subtype,
        byte[] data
    ) {
        // Kind 1 is set here; the int fields take the RSSI and the subtype, in that order.
        this.kind = 1;
        this.peripheral = manager;
        this.device = listener;
        this.characteristic = address;
        this.requestId = rssi;
        this.offset = subtype;
        this.value = data;
    }
}
