/*
 * Keeps one instance that lets a Unity-hosted Android app watch Wi-Fi, cellular and VPN networks,
 * bind sockets to them and resolve host names over them, with static methods calling through that
 * instance. I() builds the API 21+ implementation, which holds one NetworkDelegate per network
 * type index. Each delegate is a ConnectivityManager.NetworkCallback: it stores the Network last
 * reported available and turns each system callback into a JSON NetworkCallbackEvent for the
 * registered ICallback. BindSocket and GetAddrByName use that stored Network, so a type must be
 * monitored or requested, and reported available, before they can succeed. A second implementation
 * listens for the connectivity broadcast instead and reports per-type counts as a pipe-separated
 * string.
 */
package com.ixtefen.obtevan.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.util.Log;

import com.ixtefen.obtevan.IAndroidCallback;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.unity3d.player.UnityPlayer;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public abstract class NetConnMgr {
    
    /**
     * These index values are what every int networkType or type parameter means. In the API 21+
     * implementation they index _NetworkDelegates, and in the broadcast implementation they index
     * the three monitoring flags.
     */
    public static final class NetworkTypes {
        public static final int WIFI = 0;
        public static final int CELLULAR = 1;
        public static final int VPN = 2;
    }

    /**
     * OnNetworkCallbackLegacy receives the "vpn|wifi|mobile" count string from the broadcast
     * receiver, and OnNetworkCallback receives a JSON NetworkCallbackEvent from a delegate.
     */
    public static interface ICallback extends IAndroidCallback {
        void OnNetworkCallbackLegacy(String message);
        void OnNetworkCallback(String message);
    }
    
    private static Gson _gson;
    /**
     * Created on first use and then reused to serialize both lookup results and network events.
     */
    private static Gson gson() {
        if (_gson == null) {
            _gson = new Gson();
        }
        
        return _gson;
    }
    
    /**
     * BindSocket returns one of these strings instead of "" on a known failure; EPERM is also
     * matched as a substring of a SocketException message.
     */
    public static class BindSocketErrors {
        public static final String SDK_INT = "SDK_INT";
        public static final String NO_FD = "NO_FD";
        public static final String EPERM = "EPERM";
        public static final String NO_NET = "NO_NET";
    }
    
    protected static final String LOG_TAG = "NetConnMgr";
    
    private static NetConnMgr _I;
    /**
     * Synchronized so that concurrent first calls create just one instance; the instance is the
     * API 21 and above implementation.
     */
    public static synchronized NetConnMgr I() {
        if (_I == null) {
            _I = new NetConnMgr_21_ABOVE();
        }
        return _I;
    }
    
    private static ICallback _Callback;
    /**
     * There is a single listener slot, so setting a callback replaces the previous one and setting
     * null stops event delivery.
     */
    public static void setCallback(ICallback callback) {
        _Callback = callback;
    }
    private static void _OnNetworkCallbackLegacy(String message) {
        // The field is copied into a local so that the null check and the call use the same
        // reference even if setCallback runs in between.
        ICallback callback = _Callback;
        if (callback != null) {
            callback.OnNetworkCallbackLegacy(message);
        }
    }
    private static void _OnNetworkCallback(String type) {
        ICallback callback = _Callback;
        if (callback != null) {
            callback.OnNetworkCallback(type);
        }
    }
    
    public static boolean supportBindSocket() {
        return NetConnMgr.I().SupportBindSocket();
    }
    public abstract boolean SupportBindSocket();
    public static String bindSocket(int fd, int type) {
        return NetConnMgr.I().BindSocket(fd, type);
    }
    public abstract String BindSocket(int fd, int type);
    
    /**
     * The start, stop, request, release and lookup wrappers are static synchronized, so they are
     * serialized against each other and against I() on the class lock; the support queries and
     * bindSocket are not.
     */
    public static synchronized void startMonitoring(int networkType) {
        NetConnMgr.I().StartMonitoring(networkType);
    }
    public abstract void StartMonitoring(int networkType);
    
    public static synchronized void stopMonitoring(int networkType) {
        NetConnMgr.I().StopMonitoring(networkType);
    }
    public abstract void StopMonitoring(int networkType);
    
    public static boolean supportNetworkRequests() {
        return NetConnMgr.I().SupportNetworkRequests();
    }
    public abstract boolean SupportNetworkRequests();
    
    public static synchronized void requestNetwork(int networkType) {
        NetConnMgr.I().RequestNetwork(networkType);
    }
    public abstract void RequestNetwork(int networkType);
    
    public static synchronized void releaseNetwork(int networkType) {
        NetConnMgr.I().ReleaseNetwork(networkType);
    }
    public abstract void ReleaseNetwork(int networkType);
    
    public static boolean supportGetAddrByName() {
        return NetConnMgr.I().SupportGetAddrByName();
    }
    public abstract boolean SupportGetAddrByName();
    
    /**
     * Returns JSON for a GetAddrByNameResult; Results stays null and is left out of the JSON by
     * Gson's defaults when the type is out of range or the lookup yields nothing.
     */
    public static synchronized String getAddrByName(int networkType, String host) {
        return NetConnMgr.I().GetAddrByName(networkType, host);
    }
    public abstract String GetAddrByName(int networkType, String host);

    public static class GetAddrByNameResult {
        @SerializedName("NetworkType")
        public int NetworkType;
        @SerializedName("Host")
        public String Host;
        @SerializedName("Results")
        public HostAddr[] Results;
    }
    public static class HostAddr {
        @SerializedName("IP")
        public String IP;
        @SerializedName("HostName")
        public String HostName;
        /**
         * The JSON key is not spelled like the field name, and consumers have to match the key
         * exactly as written here.
         */
        @SerializedName("CononicalHostName")
        public String CanonicalHostName;
    }
    
    /**
     * Broadcast-based implementation: it does no socket binding, network requests or lookups, and
     * monitoring of any type shares one receiver that reports all types together.
     */
    private static final class NetConnMgr_16_TO_20 extends NetConnMgr {
        
        private static final String NETWORK_CALLBACK_LEGACY = "OnNetworkCallbackLegacy";

        /**
         * One flag per network type index; the shared receiver stays registered while at least one
         * flag is true.
         */
        private boolean [] _MonitoringNetworkTypes;
        
        private NetConnMgr_16_TO_20() {
            _MonitoringNetworkTypes = new boolean[3];
        }

        @Override
        public boolean SupportBindSocket() {
            return false;
        }

        @Override
        public String BindSocket(int fd, int type) {
            return BindSocketErrors.SDK_INT;
        }

        @Override
        public boolean SupportNetworkRequests() {
            return false;
        }

        /**
         * Trace: StartMonitoring(0) sets flag 0 and registers the receiver, and StartMonitoring(2)
         * sets flag 2 but finds the receiver already present. StopMonitoring(0) then keeps the
         * receiver because flag 2 is still set, and StopMonitoring(2) unregisters it.
         */
        @Override
        public void StartMonitoring(int networkType) {
            if (networkType < 0 || networkType >= _MonitoringNetworkTypes.length) {
                return;
            }
            if (_MonitoringNetworkTypes[networkType]) {
                return;
            }
            
            _MonitoringNetworkTypes[networkType] = true;
            _registerConnectivityAction();
        }

        @Override
        public void StopMonitoring(int networkType) {
            if (networkType < 0 || networkType >= _MonitoringNetworkTypes.length) {
                return;
            }
            if (!_MonitoringNetworkTypes[networkType]) {
                return;
            }
            
            _MonitoringNetworkTypes[networkType] = false;
            
            // OR-ing every flag tells whether any other type still needs the shared receiver.
            boolean anyMonitored = false;
            for (boolean v : _MonitoringNetworkTypes) {
                anyMonitored |= v;
            }
            if (!anyMonitored) {
                _unregisterConnectivityAction();
            }
        }

        private BroadcastReceiver _ConnectivityActionBroadcastReceiver;
        private synchronized void _registerConnectivityAction() {
            if (_ConnectivityActionBroadcastReceiver == null) {
                _ConnectivityActionBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Counts connected networks for the three reported kinds and ignores every
                        // other type. The message order is vpn|wifi|mobile, so one connected Wi-Fi
                        // plus one connected mobile network gives "0|1|1".
                        int typeMobile = 0;
                        int typeWifi = 0;
                        int typeOthers = 0;
                        
                        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
                        if (allNetworkInfo != null) {
                            for (NetworkInfo netInfo : allNetworkInfo) {
                                if (netInfo != null && netInfo.isConnected()) {
                                    int type = netInfo.getType();
                                    switch (type) {
                                    case ConnectivityManager.TYPE_MOBILE: typeMobile++; break;
                                    case ConnectivityManager.TYPE_WIFI: typeWifi++; break;
                                    case ConnectivityManager.TYPE_VPN: typeOthers++; break;
                                    }
                                }
                            }
                        }
                        
                        _OnNetworkCallbackLegacy(typeOthers + "|" + typeWifi + "|" + typeMobile);
                    }
                };
                // Registration errors, such as a null current activity, are swallowed, and
                // monitoring then produces no events.
                IntentFilter intentFilter;
                try {
                    intentFilter = new IntentFilter();
                    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                    UnityPlayer.currentActivity.registerReceiver(_ConnectivityActionBroadcastReceiver, intentFilter);
                } catch (Throwable e) {
                }
            }
        }
        private synchronized void _unregisterConnectivityAction() {
            if (_ConnectivityActionBroadcastReceiver != null) {
                try {
                    UnityPlayer.currentActivity.unregisterReceiver(_ConnectivityActionBroadcastReceiver);
                } catch (Throwable e) {
                }
                // Cleared even when unregistering throws, so a later start builds and registers a
                // fresh receiver.
                _ConnectivityActionBroadcastReceiver = null;
            }
        }

        /**
         * Requests have no effect here, which matches SupportNetworkRequests returning false.
         */
        @Override
        public void RequestNetwork(int networkType) {
        }

        @Override
        public void ReleaseNetwork(int networkType) {
        }

        @Override
        public boolean SupportGetAddrByName() {
            return false;
        }

        @Override
        public String GetAddrByName(int networkType, String host) {
            return null;
        }
    }
    
    private static final class NetConnMgr_21_ABOVE extends NetConnMgr {
        
        private static final String NETWORK_CALLBACK = "OnNetworkCallback";
        
        /**
         * The array order must match the NetworkTypes constants, because the caller's type index
         * picks the delegate directly.
         */
        private final NetworkDelegate [] _NetworkDelegates = {
                new WifiNetworkDelegate(),
                new CellularNetworkDelegate(),
                new VPNNetworkDelegate(),
        };
        
        private NetConnMgr_21_ABOVE() {
        }

        @Override
        public boolean SupportBindSocket() {
            return true;
        }
        
        /**
         * Returns "" on success. Otherwise it returns a BindSocketErrors code or the exception
         * message (a socket error without one gives its class name).
         */
        @Override
        public String BindSocket(int fd, int type) {
            // In this class SupportBindSocket returns true, so this check passes and binding
            // continues.
            if (!SupportBindSocket()) {
                return BindSocketErrors.SDK_INT;
            }
            
            if (type < 0 || type >= _NetworkDelegates.length) {
                return BindSocketErrors.NO_NET;
            }
            
            // The delegate's Network stays null until onAvailable fires for it, so the type must
            // have been started or requested first; otherwise the result is NO_NET.
            Network network = _NetworkDelegates[type].GetNetwork();
            if (network == null) {
                return BindSocketErrors.NO_NET;
            }
            
            // The raw number is wrapped without checking whether it is an open socket, and a bad
            // fd shows up as an exception from bindSocket below.
            FileDescriptor fileDescriptor = getFD(fd);
            if (fileDescriptor == null) {
                Log.e(LOG_TAG, "bindSocket(), fail, no fd=" + fd);
                return BindSocketErrors.NO_FD;
            }
            
            try {
                network.bindSocket(fileDescriptor);
            }
            catch (SocketException se) {
                // Example: a message containing "EPERM" maps to the EPERM code, while any other
                // message is returned unchanged for the caller to log.
                if (se.getMessage() != null && se.getMessage().contains(BindSocketErrors.EPERM)) {
                    return BindSocketErrors.EPERM;
                }
                return se.getMessage() != null ? se.getMessage() : se.toString();
            }
            catch (Exception ex) {
                // Other exceptions return getMessage(), which can be null, and null is distinct
                // from the "" success value.
                Log.e(LOG_TAG, "bindSocket() fd: " + fd, ex);
                return ex.getMessage();
            }
            
            return "";
        }
        
        // Wraps a raw fd number in a FileDescriptor by setting its private field via reflection
        private static FileDescriptor getFD(int fd) {
            try {
                FileDescriptor fileDescriptor = new FileDescriptor();
                Field descriptor = FileDescriptor.class.getDeclaredField("descriptor");
                descriptor.setAccessible(true);
                // The wrapper refers to the same fd number and closes nothing, so the caller keeps
                // ownership of the socket.
                descriptor.setInt(fileDescriptor, fd);
                return fileDescriptor;
            }
            catch (NoSuchFieldException nsfe) {
                Log.e(LOG_TAG, "bindSocket(), fetch fd fail, no such field: " + nsfe.getMessage());
            }
            catch (NullPointerException npe) {
                Log.e(LOG_TAG, "bindSocket(), fetch fd fail, null pointer: " + npe.getMessage());
            }
            catch (IllegalAccessException iae) {
                Log.e(LOG_TAG, "bindSocket(), fetch fd fail, no access: " + iae.getMessage());
            }
            catch (IllegalArgumentException iae) {
                Log.e(LOG_TAG, "bindSocket(), fetch fd fail, ill arg: " + iae.getMessage());
            }
            catch (Exception ex) {
                Log.e(LOG_TAG, "bindSocket(), fetch fd fail, ex: " + ex.getMessage());
            }
            
            return null;
        }

        @Override
        public boolean SupportNetworkRequests() {
            return true;
        }

        @Override
        public void StartMonitoring(int networkType) {
            if (networkType < 0 || networkType >= _NetworkDelegates.length) {
                return;
            }
            _NetworkDelegates[networkType].StartMonitoring();
        }

        @Override
        public void StopMonitoring(int networkType) {
            if (networkType < 0 || networkType >= _NetworkDelegates.length) {
                return;
            }
            _NetworkDelegates[networkType].StopMonitoring();
        }

        @Override
        public void RequestNetwork(int networkType) {
            if (networkType < 0 || networkType >= _NetworkDelegates.length) {
                return;
            }
            _NetworkDelegates[networkType].RequestNetwork();
        }

        @Override
        public void ReleaseNetwork(int networkType) {
            if (networkType < 0 || networkType >= _NetworkDelegates.length) {
                return;
            }
            _NetworkDelegates[networkType].ReleaseNetwork();
        }

        @Override
        public boolean SupportGetAddrByName() {
            return true;
        }

        /**
         * Example: networkType 5 is out of range, so the result is
         * {"NetworkType":5,"Host":"<host>"} with no Results.
         */
        @Override
        public String GetAddrByName(int networkType, String host) {
            GetAddrByNameResult result = new GetAddrByNameResult();
            result.NetworkType = networkType;
            result.Host = host;
            if (networkType < 0 || networkType >= _NetworkDelegates.length) {
                return gson().toJson(result);
            }
            
            // Resolution goes through the delegate's Network, so DNS runs on that network; the
            // result is null when no network is stored or the host is unknown.
            InetAddress[] addressList = _NetworkDelegates[networkType].GetAllByName(host);
            if (addressList == null) {
                return gson().toJson(result);
            }
            
            result.Results = new HostAddr[addressList.length];
            for (int i = 0; i < addressList.length; i++) {
                result.Results[i] = new HostAddr();
                result.Results[i].IP = addressList[i].getHostAddress();
                // Each reverse lookup can throw; a failure leaves that name null, and Gson then
                // leaves it out of the JSON.
                try {
                    result.Results[i].HostName = addressList[i].getHostName();
                } catch (Throwable e) {
                }
                try {
                    result.Results[i].CanonicalHostName = addressList[i].getCanonicalHostName();
                } catch (Throwable e) {
                }
            }
            
            return gson().toJson(result);
        }

        /**
         * Each delegate is registered with ConnectivityManager in exactly one mode at a time: as a
         * listener while only monitoring, or as a request while requested. _Monitoring and
         * _Requested record what callers want, and the four control methods switch between the
         * modes.
         */
        private abstract class NetworkDelegate extends ConnectivityManager.NetworkCallback {
            
            /**
             * Looked up on every call from the current Unity activity's application context, so
             * the activity must exist whenever a delegate registers or unregisters.
             */
            protected ConnectivityManager ConnectivityManager() {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                return connectivityManager;
            }
            
            protected abstract String NetworkTypeForCallback();
            
            protected abstract NetworkRequest.Builder NetworkRequestBuilder();
            
            /**
             * Set by onAvailable, cleared by onLost of that network and by onUnavailable. It is read by BindSocket
             * and GetAllByName.
             */
            private volatile Network _AndroidNetwork;
            public synchronized Network GetNetwork() {
                return _AndroidNetwork;
            }
            protected synchronized void SetNetwork(Network network) {
                _AndroidNetwork = network;
            }
            
            public synchronized boolean IsMonitoring() {
                return _Monitoring;
            }
            public synchronized boolean IsRequested() {
                return _Requested;
            }
            
            /**
             * Synchronized with SetNetwork so the stored network cannot be cleared between the
             * null check and the lookup.
             */
            public synchronized InetAddress[] GetAllByName(String host) {
                if (_AndroidNetwork == null) {
                    return null;
                }
                
                try {
                    return _AndroidNetwork.getAllByName(host);
                } catch (UnknownHostException e) {
                }
                
                return null;
            }

            private volatile boolean _Monitoring = false;
            /**
             * While a request is active its registration already delivers callbacks, so only the
             * flag is set and no second registration is made.
             */
            protected synchronized void StartMonitoring() {
                if (_Monitoring) {
                    return;
                }
                
                _Monitoring = true;
                if (_Requested) {
                    return;
                }

                _registerNetworkCallback();
            }
            /**
             * Unregisters only when no request is active; while requested, the request
             * registration stays and keeps delivering callbacks.
             */
            protected synchronized void StopMonitoring() {
                if (!_Monitoring) {
                    return;
                }
                
                _Monitoring = false;
                if (_Monitoring || _Requested) {
                    return;
                }

                _unregisterNetworkCallback();
            }
            
            private volatile boolean _Requested = false;
            /**
             * The listener registration is dropped first so that this callback object is
             * registered only once. Trace: StartMonitoring registers, RequestNetwork unregisters
             * and then requests, and ReleaseNetwork unregisters and then registers the listener
             * again because monitoring is still on.
             */
            protected synchronized void RequestNetwork() {
                if (_Requested) {
                    return;
                }
                
                if (_Monitoring) {
                    _unregisterNetworkCallback();
                }
                _Requested = true;
                _requestNetwork();
            }
            protected synchronized void ReleaseNetwork() {
                if (!_Requested) {
                    return;
                }
                
                _Requested = false;
                _unregisterNetworkCallback();
                if (_Monitoring) {
                    _registerNetworkCallback();
                }
            }
            
            /**
             * Errors are logged and swallowed, so the flags can show a registration that the
             * system refused.
             */
            private synchronized void _registerNetworkCallback() {
                try {
                    ConnectivityManager().registerNetworkCallback(NetworkRequestBuilder().build(), this);
                } catch (Throwable e) {
                    Log.e("NetMgr", "ConnectivityManager.registerNetworkCallback " + NetworkTypeForCallback(), e);
                }
            }
            private synchronized void _unregisterNetworkCallback() {
                try {
                    ConnectivityManager().unregisterNetworkCallback(this);
                } catch (Throwable e) {
                    Log.e("NetMgr", "ConnectivityManager.registerNetworkCallback " + NetworkTypeForCallback(), e);
                }
            }
            private synchronized void _requestNetwork() {
                try {
                    ConnectivityManager().requestNetwork(NetworkRequestBuilder().build(), this);
                } catch (Throwable e) {
                    Log.e("NetMgr", "ConnectivityManager.registerNetworkCallback " + NetworkTypeForCallback(), e);
                }
            }
            
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                SetNetwork(network);
                _OnNetworkCallback(gson().toJson(new NetworkCallbackEvent(NetworkTypeForCallback(), NetworkCallbackEvent.Types.AVAILABLE)));
            }
            @Override
            public void onUnavailable() {
                super.onUnavailable();
                // Clears the stored network whichever network it held.
                SetNetwork(null);
                _OnNetworkCallback(gson().toJson(new NetworkCallbackEvent(NetworkTypeForCallback(), NetworkCallbackEvent.Types.UNAVAILABLE)));
            }
            @Override
            public void onLost(Network network) {
                super.onLost(network);
                if (network.equals(GetNetwork()))
                    SetNetwork(null);
                _OnNetworkCallback(gson().toJson(new NetworkCallbackEvent(NetworkTypeForCallback(), NetworkCallbackEvent.Types.LOST)));
            }
            @Override
            public void onLosing(Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
                _OnNetworkCallback(gson().toJson(new NetworkCallbackEvent(NetworkTypeForCallback(), NetworkCallbackEvent.Types.LOSING)));
            }
            @Override
            public void onBlockedStatusChanged(Network network, boolean blocked) {
                super.onBlockedStatusChanged(network, blocked);
                _OnNetworkCallback(gson().toJson(new NetworkCallbackEvent(
                        NetworkTypeForCallback(), blocked ? NetworkCallbackEvent.Types.BLOCKED : NetworkCallbackEvent.Types.UNBLOCKED)));
            }
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                if (networkCapabilities != null) {
                    _OnNetworkCallback(gson().toJson(new NetworkCallbackEvent(
                            NetworkTypeForCallback(),
                            NetworkCallbackEvent.Types.CAPABILITIES_CHANGED,
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ? 1 : -1,
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 1 : -1,
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 1 : -1,
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : -1,
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? 1 : -1,
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ? 1 : -1,
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) ? 1 : -1
                        )));
                }
            }
            
        }
        
        /**
         * Matches networks that have the internet capability and Wi-Fi transport.
         */
        private class WifiNetworkDelegate extends NetworkDelegate {

            @Override
            protected NetworkRequest.Builder NetworkRequestBuilder() {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                return builder;
            }
            
            @Override
            protected String NetworkTypeForCallback() {
                return "WIFI";
            }
            
            /**
             * On Android 10 (Q) and later the transport info goes to NetMgr.updateWifiInfo before
             * the common event is sent. Any failure there, including transport info that is not a
             * WifiInfo, is ignored so that the event is still sent.
             */
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                if (networkCapabilities != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        WifiInfo wifiInfo = (WifiInfo) networkCapabilities.getTransportInfo();
                        NetMgr.updateWifiInfo(wifiInfo);
                    } catch (Throwable e) {
                    }
                }
                super.onCapabilitiesChanged(network, networkCapabilities);
            }
        }
        
        /**
         * Matches networks that have the internet capability and cellular transport.
         */
        private class CellularNetworkDelegate extends NetworkDelegate {

            @Override
            protected NetworkRequest.Builder NetworkRequestBuilder() {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                return builder;
            }

            @Override
            public String NetworkTypeForCallback() {
                return "Cellular";
            }
        }
        
        /**
         * NetworkRequest.Builder includes NOT_VPN by default, and a VPN network lacks it, so it is
         * removed here to let VPN networks match.
         */
        private class VPNNetworkDelegate extends NetworkDelegate {

            @Override
            protected NetworkRequest.Builder NetworkRequestBuilder() {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
                return builder;
            }
            
            @Override
            protected String NetworkTypeForCallback() {
                return "VPN";
            }
        }
    }

    /**
     * JSON sent to OnNetworkCallback. For example, onLost on the Wi-Fi delegate gives Type "WIFI",
     * Event "lost" and all seven int fields set to 0.
     */
    protected static class NetworkCallbackEvent {
        
        public static class Types {
            public static final String AVAILABLE = "available";
            public static final String UNAVAILABLE = "unavailable";
            
            public static final String BLOCKED = "blocked";
            public static final String UNBLOCKED = "unblocked";
            
            public static final String LOST = "lost";
            public static final String LOSING = "losing";
            
            public static final String CAPABILITIES_CHANGED = "capabilities_changed";
        }
        
        @SerializedName("Type")
        public String Type;
        
        @SerializedName("Event")
        public String Event;
        
        @SerializedName("Capability_Internet")
        public int Capability_Internet;
        @SerializedName("Capability_Validated")
        public int Capability_Validated;
        @SerializedName("Capability_NotMetered")
        public int Capability_NotMetered;
        @SerializedName("Capability_NotVPN")
        public int Capability_NotVPN;
        
        @SerializedName("Transport_Wifi")
        public int Transport_Wifi;
        @SerializedName("Transport_Cellular")
        public int Transport_Cellular;
        @SerializedName("Transport_VPN")
        public int Transport_VPN;
        
        /**
         * Sets every capability and transport field to 0, which marks them as not reported for
         * events other than capabilities_changed.
         */
        public NetworkCallbackEvent(String type, String event) {
            this(type, event, 0, 0, 0, 0, 0, 0, 0);
        }
        
        /**
         * The parameter order differs from the field order: the transports come before NOT_METERED
         * and NOT_VPN, and callers have to pass the arguments in this order.
         */
        public NetworkCallbackEvent(
                String type, String event, 
                int capability_INTERNET, int capability_VALIDATED, 
                int transport_WIFI, int transport_CELLULAR, int transport_VPN,
                int capability_NOT_METERED,
                int capability_NOT_VPN) {
            this.Type = type;
            this.Event = event;
            
            this.Capability_Internet = capability_INTERNET;
            this.Capability_Validated = capability_VALIDATED;
            this.Transport_Wifi = transport_WIFI;
            this.Transport_Cellular = transport_CELLULAR;
            this.Transport_VPN = transport_VPN;
            this.Capability_NotMetered = capability_NOT_METERED;
            this.Capability_NotVPN = capability_NOT_VPN;
        }
    }
}
