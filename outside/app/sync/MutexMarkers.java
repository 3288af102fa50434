/*
 * Holds NO_OWNER, a shared marker object built from H.g.
 */
package app.sync;

public abstract class MutexMarkers {
    public static final H.g NO_OWNER = new H.g(9, "NO_OWNER");
}
