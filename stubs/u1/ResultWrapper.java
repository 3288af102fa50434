// Compile stand-in for a type of the ble_peripheral and bluetooth_low_energy plugins, which are not part of this
// program: only their unreachable kinds touch it.
package u1;

/** A boxed result value. */
public final class ResultWrapper {
    public final Object value;

    public ResultWrapper(Object value) {
        this.value = value;
    }
}
