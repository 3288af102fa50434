package app.bridge;

import F1.h_2;
import F1.m_2;

import android.net.wifi.WifiManager;
import android.util.Log;

import channel.MethodChannelResult;

import m1.i_2;

import share.FlowSource;

public final class HotspotCallback extends WifiManager.LocalOnlyHotspotCallback {
    public final FlowSource hotspotService;
    public final MethodChannelResult resultCallback;
    public final m_2 state;

    public HotspotCallback(FlowSource flowSource, m_2 state, MethodChannelResult methodChannelResult) {
        this.hotspotService = flowSource;
        this.state = state;
        this.resultCallback = methodChannelResult;
    }

    public final void onStarted(final WifiManager.LocalOnlyHotspotReservation reservation) {
        h_2.e(reservation, "r");
        // Stored before the reply guard, so the service always tracks the newest reservation.
        this.hotspotService.reservation = reservation;
        m_2 replyState = this.state;
        // The shared flag h lets the result be answered at most once across start and failure.
        if (replyState.h) {
            return;
        }
        replyState.h = true;
        this.resultCallback.success(FlowSource.describe(reservation));
    }

    public final void onStopped() {
        FlowSource service = this.hotspotService;
        // Stop is reported as a channel event, not through the already answered result.
        service.reservation = null;
        ((i_2) service.channel).a("hotspotStopped", null, null);
    }

    @Override
    public final void onFailed(int reason) {
        // Codes 1, 3 and 4 are the platform's named failures; 2 and unknown values map to generic.
        String code = reason != 1 ? reason != 3 ? reason != 4 ? "generic" : "tethering_disallowed" : "incompatible_mode" : "no_channel";
        Log.w("ShareBridge", "LocalOnlyHotspot failed: ".concat(code));
        m_2 replyState = this.state;
        if (replyState.h) {
            return;
        }
        replyState.h = true;
        this.resultCallback.error(code, null, null);
    }
}
