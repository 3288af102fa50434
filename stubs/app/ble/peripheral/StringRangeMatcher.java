// Compile stand-in for a type of the ble_peripheral plugin, which is not part of this program: only its
// unreachable kind touches it.
package app.ble.peripheral;

public final class StringRangeMatcher implements Runnable {
    public StringRangeMatcher(int kind, PeripheralState state) {
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("ble_peripheral");
    }
}
