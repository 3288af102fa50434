/*
 * Forwards incoming GATT read requests from the platform to Dart over Pigeon message channels,
 * with the kind field choosing one of three paths. Kind 0 reports a characteristic read, with its
 * cached value, to the BleCallback API on a PeripheralState and leaves the reply to a
 * ProgressCollectorStep. Kinds 1 and above look the characteristic or descriptor up in the
 * AdvertiseSession of a PeripheralHolder. They answer at once with a failure when it is unknown,
 * and otherwise report the request with its registered handle to PeripheralManagerFlutterApi. Each
 * instance carries one request and is meant to run once.
 */
package app.ble.peripheral;

import A0.PigeonChannel;
import F1.NullChecks;
import I0.PigeonReplyHandler;
import L1.Reply;
import Y0.AdvertiseSession;
import Y0.CharacteristicEntry;
import Y0.DescriptorEntry;
import Y0.DeviceKey;
import Y0.PeripheralHolder;
import Y0.PeripheralManagerFlutterApi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Parcelable;

import java.io.Serializable;

import i0.DeviceMapper;
import m1.ChannelMessenger;
import m1.PayloadCodec;
import n.StringConcat;
import u1.LazyValue;
import v1.ListFactory;

public final class CharacteristicReadRunnable implements Runnable {

    public final int kind;

    /**
     * Holds a PeripheralState for kind 0 and a PeripheralHolder otherwise; run() casts it
     * according to kind.
     */
    public final Object peripheral;

    public final BluetoothDevice device;

    /**
     * A BluetoothGattCharacteristic for kinds 0 and 1, and a BluetoothGattDescriptor for any other
     * kind.
     */
    public final Parcelable characteristic;

    public final int requestId;

    /**
     * Byte offset the client asked to read from. Kind 0 passes it only to the reply handler; the
     * other kinds send it to Dart.
     */
    public final int offset;

    public CharacteristicReadRunnable(
        PeripheralState peripheral,
        BluetoothDevice device,
        BluetoothGattCharacteristic characteristic,
        int requestId,
        int offset
    ) {
        this.kind = 0;
        this.peripheral = peripheral;
        this.device = device;
        this.characteristic = characteristic;
        this.requestId = requestId;
        this.offset = offset;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PeripheralState peripheralState = (PeripheralState) this.peripheral;
                BluetoothGattCharacteristic bluetoothGattCharacteristic = (BluetoothGattCharacteristic) this.characteristic;
                U0.CallbackChannel callbackChannel = peripheralState.channel;
                // With no callback channel the read is dropped, and no response is sent from here.
                if (callbackChannel != null) {
                    String address = this.device.getAddress();
                    NullChecks.checkNotNullExpressionValue(address, "getAddress(...)");
                    String string = bluetoothGattCharacteristic.getUuid().toString();
                    NullChecks.checkNotNullExpressionValue(string, "toString(...)");
                    long requestId = this.requestId;
                    // The characteristic's locally stored value is sent as is; the offset is not
                    // applied to it here.
                    byte[] value = bluetoothGattCharacteristic.getValue();
                    // The responder keeps the device and offset so that the answer from Dart can
                    // be turned into a GATT response for this request.
                    ProgressCollectorStep responder = new ProgressCollectorStep(peripheralState, this.device, this.offset, 0);
                    String suffix = callbackChannel.suffix;
                    // The suffix namespaces the channel: an empty suffix gives the bare name,
                    // while a suffix such as "x" gives the name followed by ".x".
                    String channelName = StringConcat.concat(
                        "dev.flutter.pigeon.ble_peripheral.BleCallback.onReadRequest",
                        suffix.length() > 0 ? ".".concat(suffix) : ""
                    );
                    ChannelMessenger messenger = callbackChannel.messenger;
                    LazyValue lazyCodec = U0.CallbackChannel.lazyCodec;
                    PayloadCodec codec = DeviceMapper.bleCallbackCodec();
                    new PigeonChannel(messenger, channelName, codec, null)
                        .send(ListFactory.listOf(new Serializable[]{address, string, requestId, value}), new PigeonReplyHandler(responder, 1, channelName));
                    return;
                }
                return;
            case 1:
                PeripheralHolder peripheralHolder = (PeripheralHolder) this.peripheral;
                BluetoothGattCharacteristic bluetoothGattCharacteristic2 = (BluetoothGattCharacteristic) this.characteristic;
                AdvertiseSession advertiseSession = peripheralHolder.session;
                // getClass() here only forces a NullPointerException if the holder has no session.
                advertiseSession.getClass();
                BluetoothDevice bluetoothDevice = this.device;
                DeviceKey deviceKey = DeviceMapper.deviceKey(bluetoothDevice);
                // Entries are looked up by the characteristic object's hashCode, so this key must
                // match the one the session used when it stored them.
                int hashCode = bluetoothGattCharacteristic2.hashCode();
                CharacteristicEntry characteristicEntry = (CharacteristicEntry) advertiseSession.characteristicEntries.get(hashCode);
                if (characteristicEntry == null) {
                    // An unknown characteristic is answered at once with status 257, the
                    // platform's GATT_FAILURE value, and Dart is never told of the request.
                    advertiseSession.gattServer().sendResponse(bluetoothDevice, this.requestId, 257, this.offset, null);
                    return;
                } else {
                    long handle = characteristicEntry.handle;
                    PeripheralManagerFlutterApi api = advertiseSession.api;
                    Reply reply = new Reply(1);
                    String suffix = api.suffix;
                    String channelName = StringConcat.concat(
                        "dev.flutter.pigeon.bluetooth_low_energy_android.PeripheralManagerFlutterApi.onCharacteristicReadRequest",
                        suffix.length() > 0 ? ".".concat(suffix) : ""
                    );
                    ChannelMessenger messenger = api.messenger;
                    LazyValue lazyCodec = PeripheralManagerFlutterApi.lazyCodec;
                    PayloadCodec codec = DeviceMapper.peripheralManagerCodec();
                    // The int request id and offset are widened to long so they sit beside the
                    // long handle in the message list. Dart's reply goes to a ReplyCallback built
                    // with the channel name.
                    new PigeonChannel(messenger, channelName, codec, null)
                        .send(ListFactory.listOf(deviceKey, (long) this.requestId, (long) this.offset, handle), new ReplyCallback(reply, channelName, 12));
                    return;
                }
            default:
                PeripheralHolder peripheralHolder2 = (PeripheralHolder) this.peripheral;
                BluetoothGattDescriptor bluetoothGattDescriptor = (BluetoothGattDescriptor) this.characteristic;
                AdvertiseSession advertiseSession2 = peripheralHolder2.session;
                advertiseSession2.getClass();
                BluetoothDevice bluetoothDevice2 = this.device;
                DeviceKey deviceKey2 = DeviceMapper.deviceKey(bluetoothDevice2);
                int hashCode2 = bluetoothGattDescriptor.hashCode();
                // The descriptor path mirrors the characteristic path, using the session's
                // descriptor table and the onDescriptorReadRequest channel.
                DescriptorEntry descriptorEntry = (DescriptorEntry) advertiseSession2.descriptorEntries.get(hashCode2);
                if (descriptorEntry == null) {
                    advertiseSession2.gattServer().sendResponse(bluetoothDevice2, this.requestId, 257, this.offset, null);
                    return;
                } else {
                    long handle = descriptorEntry.handle;
                    PeripheralManagerFlutterApi api = advertiseSession2.api;
                    Reply reply = new Reply(1);
                    String suffix = api.suffix;
                    String channelName = StringConcat.concat(
                        "dev.flutter.pigeon.bluetooth_low_energy_android.PeripheralManagerFlutterApi.onDescriptorReadRequest",
                        suffix.length() > 0 ? ".".concat(suffix) : ""
                    );
                    ChannelMessenger messenger = api.messenger;
                    LazyValue lazyCodec = PeripheralManagerFlutterApi.lazyCodec;
                    PayloadCodec codec = DeviceMapper.peripheralManagerCodec();
                    new PigeonChannel(messenger, channelName, codec, null)
                        .send(ListFactory.listOf(deviceKey2, (long) this.requestId, (long) this.offset, handle), new ReplyCallback(reply, channelName, 15));
                    return;
                }
        }
    }

    /**
     * Used for the PeripheralHolder paths. The caller passes the kind, 1 for a characteristic and
     * anything else for a descriptor, along with the matching object as characteristic.
     */
    public CharacteristicReadRunnable(PeripheralHolder holder, BluetoothDevice device, int requestId, int offset, Parcelable characteristic, int kind) {
        this.kind = kind;
        this.peripheral = holder;
        this.device = device;
        this.requestId = requestId;
        this.offset = offset;
        this.characteristic = characteristic;
    }
}
