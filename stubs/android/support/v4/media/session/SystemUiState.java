// Compile stand-in for a type of the the engine's platform channel, which is not part of this program: only its
// unreachable kind touches it.
package android.support.v4.media.session;

public final class SystemUiState {
    public Object channel;
}
