// Compile stand-in for a type of the ble_peripheral plugin, which is not part of this program: only its
// unreachable kind touches it.
package Y0;

import W0.ResultSink;

public final class AdvertiseSession {
    public ResultSink advertiseResult;
    public ResultSink rssiResult;
    public boolean started;
}
