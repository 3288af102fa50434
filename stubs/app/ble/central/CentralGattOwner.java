// Compile stand-in for a type of the bluetooth_low_energy plugin, which is not part of this program: only its
// unreachable kind touches it.
package app.ble.central;

public final class CentralGattOwner {
    public CentralManager manager;
}
