/*
 * Maps a numeric kind to a single BleBridge lifecycle call, wrapped as a Kotlin Function0 so
 * whoever holds it can run it later.
 */
package app.bridge;

import kotlin.jvm.functions.Function0;

public final class BleDispatchTask implements Function0 {
    public final BleBridge ble;
    public final int kind;

    public BleDispatchTask(BleBridge ble, int kind) {
        this.kind = kind;
        this.ble = ble;
    }

    @Override
    public final Object invoke() {
        // Kinds 1 and 5 return whatever the scan-start method returns, and every other kind
        // returns true. Any value outside 0 to 5 falls through to stopping the legacy scan.
        return switch (kind) {
            case 0 -> {
                ble.resetState();
                yield true;
            }
            case 1 -> ble.startScan();
            case 2 -> {
                ble.stopScanning(true);
                yield true;
            }
            case 3 -> {
                ble.disconnect();
                yield true;
            }
            case 4 -> {
                ble.release();
                yield true;
            }
            case 5 -> ble.startLegacyScan();
            default -> {
                ble.stopLegacyScan();
                yield true;
            }
        };
    }
}
