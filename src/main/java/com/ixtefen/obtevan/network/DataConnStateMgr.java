/*
 * Watches the device's mobile data connection state and forwards each change as a
 * "networkType|networkState" string to a single registered ICallback. A lazily created singleton
 * picks the implementation: a TelephonyCallback-based one on API 31 and above, and a
 * PhoneStateListener-based one below it. The static start and stop methods delegate to that
 * singleton. Both implementations get TelephonyManager from Unity's current activity, so
 * UnityPlayer.currentActivity must be set before monitoring starts. Registration failures are
 * logged rather than thrown.
 */
package com.ixtefen.obtevan.network;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixtefen.obtevan.IAndroidCallback;
import com.unity3d.player.UnityPlayer;

public abstract class DataConnStateMgr {
    private static final String DATA_CONNECTION_STATE_CHANGED = "OnDataConnectionStateChanged";
    protected static final String LOG_TAG = "DataConnStateMgr";
    private static DataConnStateMgr _I;

    ///////////////////////////////////////////////////////////////////////////
    // Singleton methods

    public static synchronized DataConnStateMgr I() {
        // The API level is checked only on the first call, and every later call returns the same
        // instance.
        if (_I == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                _I = new DataConnStateMgr_31_ABOVE();
            else
                _I = new DataConnStateMgr_16_TO_30();
        }
        return _I;
	}



    ///////////////////////////////



    protected TelephonyManager TelephonyManager() {
        // The service is looked up again on every call rather than cached.
        return (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public abstract void StartMonitoring();

    public abstract void StopMonitoring();


    ///////////////////////////////////////////////////////////////////////////
    // Callback

    public interface ICallback extends IAndroidCallback {
        /**
         * Occurs when the device's data connection state changes.
         *
         * @param state A string in format of "networkType|networkState".
         */
        void OnDataConnectionStateChanged(String state);
    }

    /**
     * Holds one receiver at a time. A later setCallback replaces the earlier one, and null stops
     * delivery without stopping monitoring.
     */
    private static ICallback _Callback;

    public static synchronized void setCallback(ICallback callback) {
        _Callback = callback;
    }

    private static void _OnDataConnectionStateChanged(String state) {
        // Copied to a local so the null check and the call use the same reference, even if
        // setCallback runs on another thread between them.
        ICallback callback = _Callback;
        if (null != callback) {
            callback.OnDataConnectionStateChanged(state);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // For API level 31 and above

    private static final class DataConnStateMgr_31_ABOVE extends DataConnStateMgr {
        private class __TelephonyCallback extends TelephonyCallback implements TelephonyCallback.DataConnectionStateListener {
            @Override
            public void onDataConnectionStateChanged(int state, int networkType) {
                // The numeric networkType and state are turned into text by NetMgr and joined with
                // "|", in the order ICallback documents.
                _OnDataConnectionStateChanged(NetMgr.getDataNetworkTypeString(networkType) + "|" + NetMgr.getDataNetworkStateString(state));
            }
        }

        private __TelephonyCallback _TelephonyCallback;

        @Override
        public void StartMonitoring() {
            // The same listener object is kept across start and stop, so StopMonitoring
            // unregisters exactly the instance that was registered.
            if (null == _TelephonyCallback) {
                _TelephonyCallback = new __TelephonyCallback();
            }
            //
            try {
                // The activity's main executor delivers the state changes on the main thread.
                TelephonyManager().registerTelephonyCallback(UnityPlayer.currentActivity.getMainExecutor(), _TelephonyCallback);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "TelephonyManager.registerTelephonyCallback", e);
            }
        }

        @Override
        public void StopMonitoring() {
            // Calling stop before any start does nothing, since no listener exists yet.
            if (null != _TelephonyCallback) {
                try {
                    TelephonyManager().unregisterTelephonyCallback(_TelephonyCallback);
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "TelephonyManager.unregisterTelephonyCallback", e);
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Below API level 31

    private static final class DataConnStateMgr_16_TO_30 extends DataConnStateMgr {
        private class __PhoneStateListener extends PhoneStateListener {
            @Override
            public void onDataConnectionStateChanged(int state, int networkType) {
                _OnDataConnectionStateChanged(NetMgr.getDataNetworkTypeString(networkType) + "|" + NetMgr.getDataNetworkStateString(state));
            }
        }

        private __PhoneStateListener _PhoneStateListener;

        @Override
        public void StartMonitoring() {
            if (null == _PhoneStateListener) {
                _PhoneStateListener = new __PhoneStateListener();
            }
            //
            try {
                // Below API 31, both registering and removing go through listen, and the event
                // mask decides which.
                TelephonyManager().listen(_PhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "TelephonyManager.listen LISTEN_DATA_CONNECTION_STATE", e);
            }
        }

        @Override
        public void StopMonitoring() {
            if (null != _PhoneStateListener) {
                try {
                    // LISTEN_NONE clears every event for this listener, which unregisters it.
                    TelephonyManager().listen(_PhoneStateListener, PhoneStateListener.LISTEN_NONE);
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "TelephonyManager.listen LISTEN_NONE", e);
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////

    /**
     * Starts monitoring data connection state changes.
     */
    public static synchronized void startMonitoringDataConnectionState() {
        // Synchronized on the class lock, like I() and setCallback, so start and stop calls from
        // different threads do not interleave.
        DataConnStateMgr.I().StartMonitoring();
    }

    /**
     * Stops monitoring data connection state changes.
     */
    public static synchronized void stopMonitoringDataConnectionState() {
        DataConnStateMgr.I().StopMonitoring();
    }


}
