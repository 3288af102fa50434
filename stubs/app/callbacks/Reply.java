// Compile stand-in for a type of the ble_peripheral plugin, which is not part of this program: only its
// unreachable kind touches it.
package app.callbacks;

public final class Reply {
    public Reply(int kind) {
    }
}
