package app.bridge;

/** USB serial chip families. */
public enum SerialChipType {
    /**
     * Passed to openPort and printed in the open log line.
     */
    CDC,
    CP210X,
    CH34X
}
