/*
 * Checks that DataConnStateMgr passes data connection changes to its static callback as
 * "NETWORK|STATE" strings, only while monitoring is running. DeviceSide.dataConnection injects
 * each change, and the test clears the static callback and activity at the end.
 */
package com.ixtefen.obtevan.network;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;
import com.velvitix.crgame.example.DeviceSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataConnStateMgrTest {
    @Test
    public void dataConnectionChangesReachTheCallbackWhileMonitoring() {
        List<String> states = new ArrayList<>();
        DataConnStateMgr.setCallback(states::add);
        DataConnStateMgr.startMonitoringDataConnectionState(); // no activity yet: refused, logged
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        DataConnStateMgr.startMonitoringDataConnectionState();
        DeviceSide.dataConnection(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        DeviceSide.dataConnection(TelephonyManager.DATA_CONNECTING, TelephonyManager.NETWORK_TYPE_NR);
        // An unknown state together with network type 99 gives UNKNOWN for both parts.
        DeviceSide.dataConnection(TelephonyManager.DATA_UNKNOWN, 99);
        DataConnStateMgr.stopMonitoringDataConnectionState();
        // Sent after stop, so it is not recorded and the list keeps three entries.
        DeviceSide.dataConnection(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("[LTE|CONNECTED, NR|CONNECTING, UNKNOWN|UNKNOWN]", states.toString());
        DataConnStateMgr.setCallback(null);
        UnityPlayer.currentActivity = null;
    }
}
