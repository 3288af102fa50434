// Compile stand-in for a type of the ble_peripheral plugin, which is not part of this program: only its
// unreachable kind touches it.
package Y0;

public final class PeripheralHolder {
    public AdvertiseSession session;
}
