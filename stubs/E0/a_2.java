// Compile stand-in for a type of the bluetooth_low_energy plugin, which is not part of this program: only its
// unreachable kind touches it.
package E0;

import kotlin.jvm.functions.Function1;

public final class a_2 {
    /** Hands a failure to a result callback. */
    public static void r(Object failure, Function1 callback) {
        throw new UnsupportedOperationException("bluetooth_low_energy");
    }
}
