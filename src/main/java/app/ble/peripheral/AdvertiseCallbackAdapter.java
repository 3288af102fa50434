/*
 * Receives the platform's advertise start result and routes it to one of three owners chosen by
 * kind. For PeripheralState, both outcomes are posted to its handler as runnables. For BleBridge,
 * the bridge's advertising flag and error fields are updated directly on the callback thread. For
 * AdvertiseSession, a pending result sink is completed once and then cleared.
 */
package app.ble.peripheral;

import kotlin.jvm.internal.Intrinsics;
import app.bridge.BleBridge;
import W0.ResultSink;
import Y0.AdvertiseSession;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.os.Handler;
import android.util.Log;

import kotlin.ResultKt;
import u1.ResultWrapper;
import kotlin.Unit;

/**
 * The kind picks the target type: 0 is PeripheralState, 1 is BleBridge, and anything else is
 * AdvertiseSession.
 */
public final class AdvertiseCallbackAdapter extends AdvertiseCallback {

    /**
     * Kind value for a PeripheralState target.
     */
    public static final int KIND_PERIPHERAL = 0;

    public final int kind;

    public final Object target;

    public AdvertiseCallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onStartFailure(int i) {
        switch (this.kind) {
            case 0:
                // The error code is posted with the state to the handler, where DeferredAction
                // turns it into a message. Without a handler the failure is not reported.
                super.onStartFailure(i);
                PeripheralState peripheralState = (PeripheralState) this.target;
                Handler handler = peripheralState.handler;
                if (handler != null) {
                    handler.post(new DeferredAction(i, peripheralState));
                }
                return;
            case 1:
                BleBridge bridge = (BleBridge) this.target;
                bridge.advertising = false;
                bridge.advertError = Integer.valueOf(i);
                // Each failure raises the counter and keeps only the latest code; for example, two
                // failures with code 2 leave a count of two and advertError 2.
                bridge.advertErrorCount.incrementAndGet();
                Log.e("Ble5", "legacy advert failed: " + i);
                return;
            default:
                super.onStartFailure(i);
                AdvertiseSession advertiseSession = (AdvertiseSession) this.target;
                ResultSink resultSink = advertiseSession.advertiseResult;
                if (resultSink != null) {
                    // The sink is cleared before reply so that a later callback cannot complete
                    // the same pending call a second time. If no call is pending, the failure is
                    // dropped.
                    advertiseSession.advertiseResult = null;
                    resultSink.reply(new ResultWrapper(ResultKt.createFailure(new IllegalStateException(String.format("%s%s", 
                        "Start advertising failed with error code: ",
                        i
                    )))));
                }
                return;
        }
    }

    public final void onStartSuccess(AdvertiseSettings advertiseSettings) {
        switch (this.kind) {
            case 0:
                super.onStartSuccess(advertiseSettings);
                PeripheralState peripheralState = (PeripheralState) this.target;
                // The advertised flag is set on the callback thread before the follow-up is posted
                // to the handler.
                peripheralState.advertised = true;
                Handler handler = peripheralState.handler;
                if (handler != null) {
                    handler.post(new StringRangeMatcher(1, peripheralState));
                    return;
                }
                return;
            case 1:
                BleBridge bridge = (BleBridge) this.target;
                bridge.advertising = true;
                // A success clears the last error but leaves the failure counter unchanged.
                bridge.advertError = null;
                return;
            default:
                Intrinsics.checkNotNullParameter(advertiseSettings, "settingsInEffect");
                super.onStartSuccess(advertiseSettings);
                AdvertiseSession advertiseSession = (AdvertiseSession) this.target;
                advertiseSession.getClass();
                advertiseSession.started = true;
                ResultSink resultSink = advertiseSession.advertiseResult;
                if (resultSink != null) {
                    advertiseSession.advertiseResult = null;
                    resultSink.reply(new ResultWrapper(Unit.INSTANCE));
                    return;
                }
                return;
        }
    }

    /**
     * Builds the AdvertiseSession variant; kind 2 falls to the default branches.
     */
    public AdvertiseCallbackAdapter(AdvertiseSession advertiseSession) {
        this.kind = 2;
        this.target = advertiseSession;
    }
}
