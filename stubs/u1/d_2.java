// Compile stand-in for a type of the bluetooth_low_energy plugin, which is not part of this program: only its
// unreachable kind touches it.
package u1;

/** A boxed result value. */
public final class d_2 {
    public final Object h;

    public d_2(Object value) {
        this.h = value;
    }
}
