package com.pelvavia.network;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkPathManagerTest {
    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        NetworkPathManager.releaseAll();
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void requestWifiStartsRequestingAndInvalidTypeIsRefused() {
        assertEquals(NetworkPathManager.ERROR_NONE, NetworkPathManager.request(NetworkPathManager.TYPE_WIFI, 0));
        assertEquals(NetworkPathManager.STATE_REQUESTING, NetworkPathManager.getState(NetworkPathManager.TYPE_WIFI));
        assertEquals(NetworkPathManager.ERROR_INVALID_TYPE, NetworkPathManager.request(7, 0));
    }
}
