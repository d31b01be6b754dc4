/*
 * Tests NetConnMgr's per-transport monitoring, network requests, socket binding and name lookup
 * under Robolectric. ShadowNetworkDns handles the lookups, and DeviceSide.network brings networks
 * up or down. Events reach the static callback set in setUp as JSON strings, with legacy ones
 * prefixed "legacy ". NetConnMgr keeps static state, so tearDown releases and stops types 0 to 2,
 * then clears the callback and the activity.
 */
package com.ixtefen.obtevan.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.velvitix.crgame.example.DeviceSide;
import com.velvitix.crgame.example.ShadowNetworkDns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNetworkDns.class)
public class NetConnMgrTest {
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        NetConnMgr.setCallback(new NetConnMgr.ICallback() {
            @Override
            public void OnNetworkCallbackLegacy(String message) {
                events.add("legacy " + message);
            }

            @Override
            public void OnNetworkCallback(String message) {
                events.add(message);
            }
        });
    }

    @After
    public void tearDown() {
        for (int type = 0; type < 3; type++) {
            NetConnMgr.releaseNetwork(type);
            NetConnMgr.stopMonitoring(type);
        }
        NetConnMgr.setCallback(null);
        UnityPlayer.currentActivity = null;
    }

    /**
     * Counts the network callbacks registered with the shadow ConnectivityManager.
     */
    private int registered() {
        return shadowOf((ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkCallbacks().size();
    }

    /**
     * Idling the main looper delivers the resulting network callbacks before the test checks
     * events.
     */
    private void change(String transport, int netId, boolean up) {
        DeviceSide.network(transport, netId, up);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void monitorsRequestsAndResolvesPerTransport() {
        NetConnMgr.startMonitoring(NetConnMgr.NetworkTypes.WIFI);
        // Type 7 adds no callback, so only WIFI's is registered, and with no network up yet,
        // binding on WIFI reports NO_NET.
        NetConnMgr.startMonitoring(7);
        assertEquals(1, registered());
        assertEquals(NetConnMgr.BindSocketErrors.NO_NET, NetConnMgr.bindSocket(3, NetConnMgr.NetworkTypes.WIFI));
        change("wifi", 101, true);
        change("cellular", 102, true);
        // Only Wi-Fi events appear, since cellular is not monitored; available carries 0 in every
        // field, while capabilities_changed carries 1 or -1.
        assertEquals("[{\"Type\":\"WIFI\",\"Event\":\"available\",\"Capability_Internet\":0,\"Capability_Validated\":0,"
                + "\"Capability_NotMetered\":0,\"Capability_NotVPN\":0,\"Transport_Wifi\":0,\"Transport_Cellular\":0,"
                + "\"Transport_VPN\":0}, {\"Type\":\"WIFI\",\"Event\":\"capabilities_changed\",\"Capability_Internet\":1,"
                + "\"Capability_Validated\":1,\"Capability_NotMetered\":-1,\"Capability_NotVPN\":1,\"Transport_Wifi\":1,"
                + "\"Transport_Cellular\":-1,\"Transport_VPN\":-1}]", events.toString());
        // a second Wi-Fi comes up and the first goes: the part still holds the second
        change("wifi", 103, true);
        // Losing the first Wi-Fi network sends a "lost" event.
        change("wifi", 101, false);
        assertTrue(events.get(events.size() - 1).contains("\"Event\":\"lost\""));
        // Type 0 resolves localhost and reports it among its results.
        assertTrue(NetConnMgr.getAddrByName(0, "localhost").contains("\"Results\":[{\"IP\":\"127.0.0.1\",\"HostName\":\"localhost\""));
        // a JVM has no Android FileDescriptor to wrap the fd in
        assertEquals(NetConnMgr.BindSocketErrors.NO_FD, NetConnMgr.bindSocket(3, NetConnMgr.NetworkTypes.WIFI));
        // Type 5 holds no network: binding gives NO_NET and the lookup returns only NetworkType
        // and Host.
        assertEquals(NetConnMgr.BindSocketErrors.NO_NET, NetConnMgr.bindSocket(3, 5));
        assertEquals("{\"NetworkType\":5,\"Host\":\"localhost\"}", NetConnMgr.getAddrByName(5, "localhost"));

        // requestNetwork registers its own callback alongside WIFI's monitor, making two.
        NetConnMgr.requestNetwork(NetConnMgr.NetworkTypes.VPN);
        assertEquals(2, registered());
        change("vpn", 104, true);
        assertTrue(events.get(events.size() - 1).contains("\"Type\":\"VPN\",\"Event\":\"capabilities_changed\""));
        // Releasing VPN and stopping WIFI unregisters both callbacks, so the Wi-Fi change below
        // adds no event.
        NetConnMgr.releaseNetwork(NetConnMgr.NetworkTypes.VPN);
        NetConnMgr.stopMonitoring(NetConnMgr.NetworkTypes.WIFI);
        assertEquals(0, registered());
        int count = events.size();
        change("wifi", 103, false);
        assertEquals(count, events.size());
    }
}
