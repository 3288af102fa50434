// Compile stand-in for a type of the bluetooth_low_energy plugin, which is not part of this program: only its
// unreachable kind touches it.
package app.deferred;

public final class DeferredAction {
    public void invoke(int requestId, Object value) {
        throw new UnsupportedOperationException("bluetooth_low_energy");
    }
}
