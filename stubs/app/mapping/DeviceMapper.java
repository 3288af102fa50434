// Compile stand-in for a type of the bluetooth_low_energy plugin, which is not part of this program: only its
// unreachable kind touches it.
package app.mapping;

import android.bluetooth.BluetoothGattService;
import io.flutter.plugin.common.MessageCodec;

public final class DeviceMapper {
    public static MessageCodec getCodec() {
        throw new UnsupportedOperationException("bluetooth_low_energy");
    }

    public static Object map(BluetoothGattService service) {
        throw new UnsupportedOperationException("bluetooth_low_energy");
    }
}
