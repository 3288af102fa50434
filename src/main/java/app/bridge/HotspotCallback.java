/*
 * Handles the outcome of one local-only hotspot request and answers its method-channel result at
 * most once. A BooleanRef shared with the caller records whether a reply was sent, so a second
 * onStarted or onFailed sends nothing. onStarted stores the reservation on the FlowSource before
 * it checks the flag, so the reservation is kept even when no reply goes out. onStopped clears the
 * reservation and notifies Dart with hotspotStopped.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.net.wifi.WifiManager;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;


import share.FlowSource;

public final class HotspotCallback extends WifiManager.LocalOnlyHotspotCallback {
    public final FlowSource hotspotService;
    public final MethodChannel.Result resultCallback;
    public final Ref.BooleanRef state;

    public HotspotCallback(FlowSource flowSource, Ref.BooleanRef state, MethodChannel.Result methodChannelResult) {
        this.hotspotService = flowSource;
        this.state = state;
        this.resultCallback = methodChannelResult;
    }

    public final void onStarted(final WifiManager.LocalOnlyHotspotReservation reservation) {
        Intrinsics.checkNotNullParameter(reservation, "r");
        this.hotspotService.reservation = reservation;
        Ref.BooleanRef replyState = this.state;
        if (replyState.element) {
            return;
        }
        replyState.element = true;
        this.resultCallback.success(FlowSource.reservationInfo(reservation));
    }

    public final void onStopped() {
        FlowSource service = this.hotspotService;
        service.reservation = null;
        service.channel.invokeMethod("hotspotStopped", null);
    }

    @Override
    public final void onFailed(int reason) {
        // Reason 1 maps to no_channel, 3 to incompatible_mode, 4 to tethering_disallowed, and any
        // other value to generic; for example, reason 2 gives generic.
        String code = reason != 1 ? reason != 3 ? reason != 4 ? "generic" : "tethering_disallowed" : "incompatible_mode" : "no_channel";
        Log.w("ShareBridge", "LocalOnlyHotspot failed: ".concat(code));
        Ref.BooleanRef replyState = this.state;
        if (replyState.element) {
            return;
        }
        replyState.element = true;
        // The mapped code is the error code, with null message and details.
        this.resultCallback.error(code, null, null);
    }
}
