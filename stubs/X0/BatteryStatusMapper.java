// Compile stand-in for a type of the battery plugin, which is not part of this program: only its
// unreachable kind touches it.
package X0;

public final class BatteryStatusMapper {
    public static String statusName(int status) {
        throw new UnsupportedOperationException("battery");
    }
}
