// Compile stand-in for a type of the connectivity plugin, which is not part of this program: only its
// unreachable kind touches it.
package Y0;

import android.content.Context;
import android.content.Intent;

public final class ConnectionReceiver {
    public void onReceive(Context context, Intent intent) {
        throw new UnsupportedOperationException("connectivity");
    }
}
