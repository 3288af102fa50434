// Compile stand-in for a type of the ble_peripheral plugin, which is not part of this program: only its
// unreachable kind touches it.
package H;

import android.content.Intent;

public final class IntentExtras {
    public static Object getDeviceExtra(Intent intent) {
        throw new UnsupportedOperationException("ble_peripheral");
    }
}
