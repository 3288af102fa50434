// Compile stand-in for a type of the ble_peripheral plugin, which is not part of this program: only its
// unreachable kind touches it.
package app.ble.peripheral;

import java.util.HashMap;

public final class BleCommand {
    public static final HashMap responses = new HashMap();
}
