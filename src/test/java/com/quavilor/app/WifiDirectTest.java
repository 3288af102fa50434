/*
 * Robolectric tests of the Wi-Fi Direct channel. Setup turns on the Wi-Fi Direct feature, grants
 * the nearby-wifi permission and builds MainActivity. The tests then script the shadow P2P manager
 * behind its bridge: the group and connection info it reports and the failure reason of its next
 * action. Calls go through the Dart helper, either answered at once or started as a Dart.Pending
 * when the bridge answers later. elapse() advances the main looper's clock, which is what lets the
 * bridge's delayed polls and retries run, so each test asserts which answer has arrived by which
 * time.
 */
package com.quavilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import app.bridge.WifiDirectBridge;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

@RunWith(RobolectricTestRunner.class)
public class WifiDirectTest {
    private static final String WFD = "com.quavilor.app/wifi_direct";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Dart dart = new Dart();
    private WifiDirectBridge bridge;
    private ShadowWifiP2pManager p2p;

    @Before
    public void start() {
        // Both the feature and the permission must be present before supported answers true and
        // ensureGroup gets past its checks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().wifiDirect;
        p2p = shadowOf(bridge.manager);
    }

    /**
     * A group is owned when owner is true; a joined group is built with a null passphrase.
     */
    static WifiP2pGroup group(boolean owner, String passphrase) {
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName("DIRECT-xy");
        group.setIsGroupOwner(owner);
        group.setPassphrase(passphrase);
        group.setInterface("p2p0");
        return group;
    }

    private void elapse(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void supportedAndItsChecks() {
        assertEquals(true, dart.call(WFD, "supported", null));
        shadowOf(app).denyPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        // With the permission denied, ensureGroup fails with the permission error.
        assertEquals("missing nearby-wifi permission", ((Dart.Error) dart.call(WFD, "ensureGroup", null)).message);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, false);
        assertEquals(false, dart.call(WFD, "supported", null));
        // With the feature off and the permission still denied, the unsupported message is the one
        // reported, so the feature check comes before the permission check.
        assertEquals("wifi direct unsupported", ((Dart.Error) dart.call(WFD, "ensureGroup", null)).message);
    }

    @Test
    public void withoutTheP2pServiceGroupInfoAnswersAnError() {
        // The wrapper hides only the P2P service and passes every other lookup to the application.
        Context noP2p = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.WIFI_P2P_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        // The new bridge answers the calls that follow, so registering on the same executor takes
        // the channel over from the activity's bridge.
        new WifiDirectBridge(noP2p, engine.EngineCache.getInstance().get(XprsApplication.ENGINE_ID).getDartExecutor());
        assertEquals(false, dart.call(WFD, "supported", null));
        assertEquals("no p2p manager", ((Dart.Error) dart.call(WFD, "groupInfo", null)).message);
    }

    @Test
    public void ensureGroupCreatesOneAndAnswersOnceItIsOwned() {
        Dart.Pending pending = dart.start(WFD, "ensureGroup", null);
        // While the manager reports no group, ensureGroup keeps waiting and has not answered after
        // 500 ms.
        elapse(500);
        assertFalse(pending.answered());
        p2p.setGroupInfo(bridge.channel, group(true, "secret12"));
        elapse(500);
        assertEquals(Map.of("ok", true, "reused", false, "isGo", true, "ssid", "DIRECT-xy", "psk", "secret12", "goIp", "192.168.49.1"),
                dart.answer(pending));
    }

    @Test
    public void ensureGroupGivesUpAfterTenTries() {
        Dart.Pending pending = dart.start(WFD, "ensureGroup", null);
        // With no group ever reported, there is still no answer at 4600 ms, and by 5100 ms it has
        // given up with a timeout.
        elapse(4600);
        assertFalse(pending.answered());
        elapse(500);
        assertEquals(Map.of("ok", false, "reused", false, "error", "group info timeout"), dart.answer(pending));
    }

    @Test
    public void ensureGroupReusesAnOwnedGroupAndRefusesAJoinedOne() {
        p2p.setGroupInfo(bridge.channel, group(true, "secret12"));
        // An owned group that already exists is reused and answered at once.
        assertEquals(true, ((Map<?, ?>) dart.call(WFD, "ensureGroup", null)).get("reused"));
        p2p.setGroupInfo(bridge.channel, group(false, null));
        // A group this device only joined is refused, and the answer carries its ssid.
        assertEquals(Map.of("ok", false, "reused", false, "error", "client-in-group", "ssid", "DIRECT-xy"),
                dart.call(WFD, "ensureGroup", null));
    }

    @Test
    public void createGroupFailures() {
        p2p.setNextActionFailure(WifiP2pManager.ERROR);
        // ERROR is reason 0 and fails ensureGroup at once.
        assertEquals(Map.of("ok", false, "reused", false, "error", "createGroup failed reason=0"), dart.call(WFD, "ensureGroup", null));

        // BUSY does not end the call. The group appears at 999 ms, and by 2499 ms the pending call
        // has answered ok.
        p2p.setNextActionFailure(WifiP2pManager.BUSY);
        Dart.Pending pending = dart.start(WFD, "ensureGroup", null);
        elapse(999);
        p2p.setGroupInfo(bridge.channel, group(true, "secret12"));
        elapse(1500);
        assertEquals(true, ((Map<?, ?>) dart.answer(pending)).get("ok"));
    }

    @Test
    public void groupInfoCarriesTheOwnersAddress() throws Exception {
        // With no group, groupInfo answers null.
        assertNull(dart.call(WFD, "groupInfo", null));
        p2p.setGroupInfo(bridge.channel, group(true, "secret12"));
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupOwnerAddress = InetAddress.getByName("192.168.49.1");
        // goIp comes from the bridge's stored connection info, set directly here.
        bridge.connectionInfo = info;
        Map<?, ?> found = (Map<?, ?>) dart.call(WFD, "groupInfo", null);
        assertEquals("192.168.49.1", found.get("goIp"));
        assertEquals("secret12", found.get("psk"));
        assertEquals("p2p0", found.get("iface"));
    }

    @Test
    public void connectRetriesOnceAfterRemovingTheGroup() {
        // With no scripted failure, connectToGroup succeeds on the first attempt.
        assertEquals(Map.of("ok", true, "already", false), dart.call(WFD, "connectToGroup", Map.of("ssid", "DIRECT-ab", "psk", "pw123456")));
        p2p.setNextActionFailure(WifiP2pManager.ERROR);
        Dart.Pending pending = dart.start(WFD, "connectToGroup", Map.of("ssid", "DIRECT-ab", "psk", "pw123456"));
        // After a failed first connect, the successful retry has not answered at 1400 ms but has
        // by 1600 ms.
        elapse(1400);
        assertFalse(pending.answered());
        elapse(200);
        assertEquals(Map.of("ok", true, "already", false), dart.answer(pending));

        p2p.setNextActionFailure(WifiP2pManager.ERROR);
        pending = dart.start(WFD, "connectToGroup", Map.of("ssid", "DIRECT-ab", "psk", "pw123456"));
        elapse(100);
        // The retry is made to fail too, with BUSY (reason 2). No further attempt follows, and the
        // call fails with that reason.
        p2p.setNextActionFailure(WifiP2pManager.BUSY);
        elapse(1600);
        assertEquals(Map.of("ok", false, "error", "connect failed reason=2"), dart.answer(pending));
    }

    @Test
    public void removeGroupAndDisconnect() {
        // removeGroup answers true at once, but its inactive group event is only delivered when
        // the looper runs.
        assertEquals(true, dart.call(WFD, "removeGroup", null));
        elapse(0);
        assertEquals(Map.of("event", "group", "active", false), dart.on(WFD).get(0).value);
        p2p.setNextActionFailure(WifiP2pManager.ERROR);
        // When the action fails, disconnect answers false instead of an error.
        assertEquals(false, dart.call(WFD, "disconnect", null));
    }

    @Test
    public void broadcastsBecomeEvents() throws Exception {
        // State 2 is WifiP2pManager.WIFI_P2P_STATE_ENABLED, so the event reports enabled true.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, 2));
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        info.groupOwnerAddress = InetAddress.getByName("192.168.49.1");
        // The bridge reads the connection and group info from the manager when it handles the
        // connection broadcast, so both are scripted before the broadcast is sent.
        p2p.setConnectionInfo(bridge.channel, info);
        p2p.setGroupInfo(bridge.channel, group(true, "secret12"));
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 13, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));
        elapse(0);
        // A connection broadcast with no network info becomes a disconnected event carrying no
        // other fields.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        elapse(0);
        List<Dart.Message> events = dart.on(WFD);
        assertEquals(Map.of("event", "p2pState", "enabled", true), events.get(0).value);
        // One connected broadcast yields two events: the connection, then the group with its
        // client count.
        assertEquals(Map.of("event", "connection", "connected", true, "isGo", true, "goIp", "192.168.49.1"), events.get(1).value);
        assertEquals(Map.of("event", "group", "active", true, "isGo", true, "ssid", "DIRECT-xy", "clientCount", 0), events.get(2).value);
        assertEquals(Map.of("event", "connection", "connected", false), events.get(3).value);
    }

    @Test
    public void aDisposedBridgeAnswersEveryMethodWithAnError() {
        bridge.dispose();
        // After dispose, every method, even supported, answers an error with code wfd.
        assertEquals("wfd", ((Dart.Error) dart.call(WFD, "supported", null)).code);
    }
}
