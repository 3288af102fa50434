// Compile stand-in for a type of the ble_peripheral plugin, which is not part of this program: only its
// unreachable kind touches it.
package W0;

public final class ResultSink {
    public void reply(Object result) {
        throw new UnsupportedOperationException("ble_peripheral");
    }
}
