package com.ixtefen.obtevan.network;

import android.net.wifi.WifiInfo;
import android.telephony.TelephonyManager;

/**
 * Shared network helpers for NetConnMgr and DataConnStateMgr: names for the TelephonyManager data
 * network types and states (the constant names without their prefix), and the latest Wi-Fi info.
 */
public final class NetMgr {
    /** The Wi-Fi info of the last Wi-Fi capabilities change, or null before any. */
    static volatile WifiInfo wifiInfo;

    private NetMgr() {
    }

    static void updateWifiInfo(WifiInfo info) {
        wifiInfo = info;
    }

    /** The NETWORK_TYPE_* name, e.g. 13 gives "LTE"; an unlisted value gives "UNKNOWN". */
    static String getDataNetworkTypeString(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN: return "IDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_GSM: return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "TD_SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN: return "IWLAN";
            case 19: return "LTE_CA"; // NETWORK_TYPE_LTE_CA is hidden
            case TelephonyManager.NETWORK_TYPE_NR: return "NR";
            default: return "UNKNOWN";
        }
    }

    /** The DATA_* state name, e.g. 2 gives "CONNECTED"; an unlisted value gives "UNKNOWN". */
    static String getDataNetworkStateString(int state) {
        switch (state) {
            case TelephonyManager.DATA_DISCONNECTED: return "DISCONNECTED";
            case TelephonyManager.DATA_CONNECTING: return "CONNECTING";
            case TelephonyManager.DATA_CONNECTED: return "CONNECTED";
            case TelephonyManager.DATA_SUSPENDED: return "SUSPENDED";
            case TelephonyManager.DATA_DISCONNECTING: return "DISCONNECTING";
            case TelephonyManager.DATA_HANDOVER_IN_PROGRESS: return "HANDOVER_IN_PROGRESS";
            default: return "UNKNOWN";
        }
    }
}
