/*
 * Checks that a client or server link is ready, then queues the bytes as a NotifyTask on the
 * worker handler. A result of true means the bytes were queued, not that they were sent.
 */
package app.bridge;

import kotlin.jvm.functions.Function0;

import android.util.Log;

public final class GattWriteTask implements Function0 {
    public final int mode;
    public final BleBridge ble;
    public final byte[] data;

    public GattWriteTask(BleBridge ble, byte[] data, int mode) {
        this.mode = mode;
        this.ble = ble;
        this.data = data;
    }

    @Override
    public final Object invoke() {
        // Mode 0 needs a client gatt and a write characteristic. Any other mode takes the server
        // path, which needs gattServer and serverDevice. Both paths return false once the bridge
        // is released.
        return switch (mode) {
            case 0 -> {
                if (ble.released) yield false;
                if (ble.gatt == null || ble.writeCharacteristic == null) {
                    Log.e("Ble5", "gattWrite: not connected");
                    yield false;
                }
                ble.workerHandler.post(new NotifyTask(ble, data, 0));
                yield true;
            }
            default -> {
                if (ble.released) yield false;
                if (ble.gattServer == null || ble.serverDevice == null) yield false;
                ble.workerHandler.post(new NotifyTask(ble, data, 1));
                yield true;
            }
        };
    }
}
