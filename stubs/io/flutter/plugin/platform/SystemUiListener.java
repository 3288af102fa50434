// Compile stand-in for a type of the the engine's platform channel, which is not part of this program: only its
// unreachable kind touches it.
package io.flutter.plugin.platform;

import android.support.v4.media.session.SystemUiState;

public final class SystemUiListener {
    public Host host;

    public static final class Host {
        public SystemUiState state;
    }
}
