/*
 * Tests NetworkPathManager's requests, one per network type, against Robolectric's
 * ConnectivityManager shadow. request registers a NetworkCallback, and the test then calls that
 * callback directly. It reads the results back through the static getters: state, network handle,
 * validated and blocked flags, error code, change count and VPN status. setUp clears a private
 * static field by reflection and installs a fresh activity. tearDown calls releaseAll, so no
 * callback stays registered into the next test.
 */
package com.pelvavia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NetworkPathManagerTest {
    private ConnectivityManager connectivity;

    @Before
    public void setUp() throws Exception {
        // The manager keeps the first application context it sees; each test has a new application.
        Field context = NetworkPathManager.class.getDeclaredField("sAppContext");
        context.setAccessible(true);
        // The field is static, so the target object is null.
        context.set(null, null);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        connectivity = UnityPlayer.currentActivity.getSystemService(ConnectivityManager.class);
    }

    @After
    public void tearDown() {
        NetworkPathManager.releaseAll();
        UnityPlayer.currentActivity = null;
    }

    /**
     * Fails the test when a request left other than exactly one callback registered, then returns
     * that callback to be driven by hand.
     */
    private ConnectivityManager.NetworkCallback onlyCallback() {
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        return shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    }

    /**
     * ShadowNetworkCapabilities.newInstance starts with no transports or capabilities, so the
     * result holds only what is passed here.
     */
    private static NetworkCapabilities caps(int transport, int... capabilities) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        for (int capability : capabilities) {
            shadowOf(caps).addCapability(capability);
        }
        return caps;
    }

    @Test
    public void requestWifiStartsRequestingAndInvalidTypeIsRefused() {
        assertEquals(NetworkPathManager.ERROR_NONE, NetworkPathManager.request(NetworkPathManager.TYPE_WIFI, 0));
        assertEquals(NetworkPathManager.STATE_REQUESTING, NetworkPathManager.getState(NetworkPathManager.TYPE_WIFI));
        // Type 7 and type -1 give ERROR_INVALID_TYPE, and a handle of 0 rather than an exception,
        // from request and from the getters alike.
        assertEquals(NetworkPathManager.ERROR_INVALID_TYPE, NetworkPathManager.request(7, 0));
        assertEquals(NetworkPathManager.ERROR_INVALID_TYPE, NetworkPathManager.getError(-1));
        assertEquals(0L, NetworkPathManager.getNetworkHandle(7));
    }

    @Test
    public void callbacksDriveStateHandleAndChangeCount() {
        int cellular = NetworkPathManager.TYPE_CELLULAR;
        NetworkPathManager.request(cellular, 1000);
        ConnectivityManager.NetworkCallback callback = onlyCallback();
        int count = NetworkPathManager.getChangeCount();
        Network network = ShadowNetwork.newInstance(101);
        Network other = ShadowNetwork.newInstance(102);

        callback.onAvailable(network);
        assertEquals(NetworkPathManager.STATE_AVAILABLE, NetworkPathManager.getState(cellular));
        // 0 is what the getters give for no network, so the next line also checks that
        // ShadowNetwork's handle for id 101 is not 0.
        assertEquals(network.getNetworkHandle(), NetworkPathManager.getNetworkHandle(cellular));
        assertNotEquals(0L, NetworkPathManager.getNetworkHandle(cellular));
        // Asking again for a type that is already available must not register a second callback.
        NetworkPathManager.request(cellular, 0);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());

        callback.onCapabilitiesChanged(network, caps(NetworkCapabilities.TRANSPORT_CELLULAR,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        callback.onBlockedStatusChanged(network, true);
        callback.onBlockedStatusChanged(network, true);
        callback.onLost(other);
        // Both flags stay set after onLost(other), which shows that the loss of a network that is
        // not the held one is ignored.
        assertTrue(NetworkPathManager.isValidated(cellular));
        assertTrue(NetworkPathManager.isBlocked(cellular));
        // The count was read before onAvailable. The six events since then are onAvailable, the
        // repeated request, a capability update, two identical blocked reports and the loss of
        // another network. An expected rise of only three shows that not every one of them counts
        // as a change.
        assertEquals(count + 3, NetworkPathManager.getChangeCount());

        // Losing the held network resets the handle to 0 and clears validated, but the state
        // becomes STATE_LOST rather than STATE_NONE.
        callback.onLost(network);
        assertEquals(NetworkPathManager.STATE_LOST, NetworkPathManager.getState(cellular));
        assertEquals(0L, NetworkPathManager.getNetworkHandle(cellular));
        assertFalse(NetworkPathManager.isValidated(cellular));

        // Release unregisters the callback and returns the type to STATE_NONE. The later
        // onAvailable on the old callback object must then change nothing.
        NetworkPathManager.release(cellular);
        assertEquals(NetworkPathManager.STATE_NONE, NetworkPathManager.getState(cellular));
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        callback.onAvailable(network);
        assertEquals(NetworkPathManager.STATE_NONE, NetworkPathManager.getState(cellular));
    }

    @Test
    public void unavailableRequestIsRegisteredAgainAndReleasedWithAll() {
        NetworkPathManager.request(NetworkPathManager.TYPE_WIFI, 0);
        ConnectivityManager.NetworkCallback first = onlyCallback();
        // onUnavailable leaves the type in STATE_UNAVAILABLE with ERROR_UNAVAILABLE until it is
        // asked for again.
        first.onUnavailable();
        assertEquals(NetworkPathManager.STATE_UNAVAILABLE, NetworkPathManager.getState(NetworkPathManager.TYPE_WIFI));
        assertEquals(NetworkPathManager.ERROR_UNAVAILABLE, NetworkPathManager.getError(NetworkPathManager.TYPE_WIFI));

        NetworkPathManager.request(NetworkPathManager.TYPE_WIFI, 0);
        // Exactly one callback is registered again, and it is a new object, so the unavailable one
        // was replaced rather than reused.
        assertNotEquals(first, onlyCallback());
        NetworkPathManager.request(NetworkPathManager.TYPE_CELLULAR, 0);
        // Two types are requested here, and releaseAll must remove both callbacks.
        NetworkPathManager.releaseAll();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void vpnIsSeenOnTheActiveNetwork() {
        // The default active network in Robolectric has no VPN transport. Adding TRANSPORT_VPN to
        // its capabilities is what flips isVpnActive.
        Network active = connectivity.getActiveNetwork();
        assertFalse(NetworkPathManager.isVpnActive());
        shadowOf(connectivity).setNetworkCapabilities(active, caps(NetworkCapabilities.TRANSPORT_VPN));
        assertTrue(NetworkPathManager.isVpnActive());
    }
}
