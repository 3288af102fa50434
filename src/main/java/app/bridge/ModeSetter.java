/*
 * Applies a new scan or advertising mode to BleBridge. It then restarts only the scans or
 * advertising that are currently running, so they pick up the new value.
 */
package app.bridge;

import kotlin.jvm.functions.Function0;

import android.util.Log;

// Canvia el mode d'escaneig o de presència i reinicia el que estigui actiu.
public final class ModeSetter implements Function0 {
    public final int mode;
    public final BleBridge ble;
    public final int value;

    public ModeSetter(BleBridge ble, int value, int mode) {
        this.mode = mode;
        this.ble = ble;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        return switch (mode) {
            case 0 -> {
                // Setting the current value again returns it with no restart and no log.
                if (value == ble.scanMode) yield ble.scanMode;
                ble.scanMode = value;
                // A non-null scanCallback marks a running scan. For example, changing 0 to 2 while
                // both scans run stops and restarts each one, modern scan first.
                if (ble.scanCallback != null) { ble.stopScanning(false); ble.startScan(); }
                if (ble.legacyScanCallback != null) { ble.stopLegacyScan(); ble.startLegacyScan(); }
                Log.i("Ble5", "scan mode -> " + value);
                yield ble.scanMode;
            }
            default -> {
                // Any mode other than 0 sets advertMode. Advertising restarts when it is active or
                // when a payload is held.
                if (value == ble.advertMode) yield ble.advertMode;
                ble.advertMode = value;
                if (ble.advertising || ble.advertPayload != null) { ble.stopLegacyAdvert(); ble.startLegacyAdvert(); }
                Log.i("Ble5", "presence mode -> " + value);
                yield ble.advertMode;
            }
        };
    }
}
