/*
 * Runs one deferred completion on a handler thread, with kind choosing both the target type and
 * what the int code means. Kind 0 turns an advertise failure code into text and reports it on the
 * peripheral's callback channel. Kind 1 returns the code to a method-channel result, kind 2
 * completes a pending RSSI read, and any other kind reports a system UI visibility change.
 */
package app.ble.peripheral;

import app.callbacks.Reply;
import io.flutter.plugin.common.MethodChannel;
import W0.ResultSink;
import Y0.AdvertiseSession;
import Y0.PeripheralHolder;

import android.bluetooth.BluetoothGattService;
import android.support.v4.media.session.SystemUiState;

import io.flutter.plugin.platform.SystemUiListener;

import java.util.Arrays;

import kotlin.ResultKt;
import u1.ResultWrapper;
import kotlin.Unit;

public final class DeferredAction implements Runnable {
    public final int kind;

    public final int code;

    public final Object target;

    public DeferredAction(int code, PeripheralState target) {
        this.kind = 0;
        this.code = code;
        this.target = target;
    }

    public final void run() {
        switch (this.kind) {
            case 0:
                PeripheralState peripheral = (PeripheralState) this.target;
                int code = this.code;
                // Codes 1 to 5 map to fixed messages, from "Data too large" to "Feature
                // unsupported". Any other code, such as 7, gives "Failed to start advertising: 7".
                String errorMessage = code != 1 ? code != 2 ? code != 3 ? code != 4 ? code != 5 ? String.format("%s%s", 
                    "Failed to start advertising: ",
                    code
                ) : "Feature unsupported" : "Internal error" : "Already started" : "Too many advertisers" : "Data too large";
                CallbackChannel callbackChannel = peripheral.channel;
                if (callbackChannel != null) {
                    // The false flag reports that advertising did not start.
                    callbackChannel.send(false, errorMessage, new Reply(2));
                }
                return;
            case 1:
                MethodChannel.Result result = (MethodChannel.Result) this.target;
                result.success(this.code);
                return;
            case 2:
                AdvertiseSession session = ((PeripheralHolder) this.target).session;
                int status = this.code;
                ResultSink resultSink = session.rssiResult;
                if (resultSink != null) {
                    // The pending sink is cleared before it is answered so the read completes only
                    // once. Status 0 means success, and any other status becomes a failure that
                    // names it.
                    session.rssiResult = null;
                    if (status == 0) {
                        resultSink.reply(new ResultWrapper(Unit.INSTANCE));
                    } else {
                        resultSink.reply(new ResultWrapper(
                            ResultKt.createFailure(
                                new IllegalStateException(
                                    String.format("%s%s", "Read rssi failed with status: ", status)
                                )
                            )
                        ));
                    }
                }
                return;
            default:
                SystemUiState systemUiState = ((SystemUiListener) this.target).host.state;
                // When the bit with value 4 is set in the code, Dart receives false; otherwise it
                // receives true. For example, code 6 has that bit set and sends false.
                if ((this.code & 4) != 0) {
                    ((MethodChannel) systemUiState.channel).invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.FALSE), null);
                    return;
                } else {
                    ((MethodChannel) systemUiState.channel).invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.TRUE), null);
                    return;
                }
        }
    }

    /**
     * Only the holder and the status are kept for kind 2; the service argument is not stored.
     */
    public DeferredAction(PeripheralHolder peripheralHolder, int i, BluetoothGattService bluetoothGattService) {
        this.kind = 2;
        this.target = peripheralHolder;
        this.code = i;
    }

    public DeferredAction(Object target, int code, int kind) {
        this.kind = kind;
        this.target = target;
        this.code = code;
    }
}
