/*
 * Requests Android networks limited to Wi-Fi or cellular transport with internet capability, and
 * tracks one path per transport type in a static array guarded by LOCK. Callers start a path with
 * request, read its state, error, handle and flags with the getters, and end it with release or
 * releaseAll. PathCallback instances update the same records from ConnectivityManager events. Each
 * visible change bumps a shared counter, so a poller can compare getChangeCount with its last
 * value before rereading. The context is taken lazily from the current Unity activity, so requests
 * fail until one exists.
 */
package com.pelvavia.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public final class NetworkPathManager {
    /**
     * Error codes returned by request and stored per path; getError returns ERROR_INVALID_TYPE for
     * an out-of-range type without touching any path.
     */
    public static final int ERROR_EXCEPTION = 6;
    public static final int ERROR_INVALID_TYPE = 2;
    public static final int ERROR_NONE = 0;
    public static final int ERROR_NO_CONTEXT = 1;
    public static final int ERROR_SECURITY = 3;
    public static final int ERROR_TOO_MANY_REQUESTS = 4;
    public static final int ERROR_UNAVAILABLE = 5;
    /**
     * request sets REQUESTING, callbacks set AVAILABLE, LOST or UNAVAILABLE, markFailed sets
     * FAILED, and reset returns a path to NONE.
     */
    public static final int STATE_AVAILABLE = 2;
    public static final int STATE_FAILED = 5;
    public static final int STATE_LOST = 3;
    public static final int STATE_NONE = 0;
    public static final int STATE_REQUESTING = 1;
    public static final int STATE_UNAVAILABLE = 4;
    /**
     * Type values are also indexes into PATHS, so they must stay between 0 and TYPE_COUNT - 1.
     */
    public static final int TYPE_CELLULAR = 1;
    public static final int TYPE_WIFI = 0;

    private static final String TAG = "PelvaViaNetwork";
    private static final int TYPE_COUNT = 2;
    private static final Object LOCK = new Object();
    /**
     * Entries are created once in the static block and never replaced; only their fields change,
     * always while LOCK is held.
     */
    private static final PathState[] PATHS = new PathState[TYPE_COUNT];

    private static Context sAppContext;
    /**
     * An int that wraps after overflow, so a poller should treat any differing value as a change,
     * not only a larger one.
     */
    private static int sChangeCount;

    static {
        for (int i = 0; i < TYPE_COUNT; i++) {
            PATHS[i] = new PathState();
        }
    }

    private NetworkPathManager() {
    }

    /**
     * A timeout is passed only when timeoutMs > 0 and the device runs API 26 or later; otherwise
     * the request is registered with no timeout.
     */
    public static int request(int type, int timeoutMs) {
        if (!isValidType(type)) {
            return ERROR_INVALID_TYPE;
        }

        // Looked up before entering the synchronized block; getConnectivityManager takes LOCK only
        // briefly to read or cache the context.
        ConnectivityManager connectivityManager = getConnectivityManager();
        synchronized (LOCK) {
            PathState state = PATHS[type];
            if (connectivityManager == null) {
                // With no context the path is recorded as FAILED, so getState and getError report
                // the failure afterwards.
                return markFailed(state, ERROR_NO_CONTEXT);
            }

            // A live request is reused, so repeated calls are harmless; LOST and UNAVAILABLE
            // paths, and FAILED paths with no callback, fall through and are requested again.
            if (state.callback != null && (state.state == STATE_REQUESTING || state.state == STATE_AVAILABLE)) {
                return ERROR_NONE;
            }

            // The old callback is unregistered before reset clears the field, so it is not left
            // registered once this path forgets it.
            unregisterQuietly(connectivityManager, state.callback);
            state.reset();

            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(type == TYPE_WIFI
                            ? NetworkCapabilities.TRANSPORT_WIFI
                            : NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build();

            // Stored before requestNetwork so early events find state.callback == this; handlers
            // block on LOCK until this method returns.
            PathCallback callback = new PathCallback(type);
            state.callback = callback;
            state.state = STATE_REQUESTING;

            try {
                if (timeoutMs > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    connectivityManager.requestNetwork(request, callback, timeoutMs);
                } else {
                    connectivityManager.requestNetwork(request, callback);
                }
            } catch (SecurityException exception) {
                Log.e(TAG, "requestNetwork denied type=" + type, exception);
                return markFailed(state, ERROR_SECURITY);
            } catch (RuntimeException exception) {
                Log.e(TAG, "requestNetwork failed type=" + type, exception);
                // The exception is matched by simple name, so TooManyRequestsException maps to
                // ERROR_TOO_MANY_REQUESTS without naming the class in code; any other runtime
                // failure gives ERROR_EXCEPTION.
                return markFailed(state, "TooManyRequestsException".equals(exception.getClass().getSimpleName())
                        ? ERROR_TOO_MANY_REQUESTS
                        : ERROR_EXCEPTION);
            }

            // Counted only on success; failing branches are counted inside markFailed.
            sChangeCount++;
            Log.i(TAG, "requestNetwork type=" + type + " timeoutMs=" + timeoutMs);
            return ERROR_NONE;
        }
    }

    /**
     * A FAILED path has no callback but still passes the guard, so release returns it to NONE;
     * only a path already at NONE is left as is, and the counter is not bumped.
     */
    public static void release(int type) {
        if (!isValidType(type)) {
            return;
        }

        // If this is null, unregisterQuietly does nothing, but the path is still reset.
        ConnectivityManager connectivityManager = getConnectivityManager();
        synchronized (LOCK) {
            PathState state = PATHS[type];
            if (state.callback == null && state.state == STATE_NONE) {
                return;
            }

            unregisterQuietly(connectivityManager, state.callback);
            state.reset();
            sChangeCount++;
        }

        Log.i(TAG, "release type=" + type);
    }

    public static void releaseAll() {
        for (int i = 0; i < TYPE_COUNT; i++) {
            release(i);
        }
    }

    public static int getChangeCount() {
        synchronized (LOCK) {
            return sChangeCount;
        }
    }

    /**
     * Invalid types read as STATE_NONE, the same value as an idle path.
     */
    public static int getState(int type) {
        if (!isValidType(type)) {
            return STATE_NONE;
        }

        synchronized (LOCK) {
            return PATHS[type].state;
        }
    }

    public static int getError(int type) {
        if (!isValidType(type)) {
            return ERROR_INVALID_TYPE;
        }

        synchronized (LOCK) {
            return PATHS[type].error;
        }
    }

    /**
     * Set from Network.getNetworkHandle in onAvailable; 0 means no network, as for an invalid type
     * or a path not yet available, lost or released.
     */
    public static long getNetworkHandle(int type) {
        if (!isValidType(type)) {
            return 0L;
        }

        synchronized (LOCK) {
            return PATHS[type].handle;
        }
    }

    public static boolean isBlocked(int type) {
        if (!isValidType(type)) {
            return false;
        }

        synchronized (LOCK) {
            return PATHS[type].blocked;
        }
    }

    public static boolean isValidated(int type) {
        if (!isValidType(type)) {
            return false;
        }

        synchronized (LOCK) {
            return PATHS[type].validated;
        }
    }

    /**
     * Looks at the system's active default network, not at PATHS; a missing context, network or
     * capabilities, or a runtime failure, all give false.
     */
    public static boolean isVpnActive() {
        ConnectivityManager connectivityManager = getConnectivityManager();
        if (connectivityManager == null) {
            return false;
        }

        try {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }

            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (RuntimeException exception) {
            Log.e(TAG, "isVpnActive failed", exception);
            return false;
        }
    }

    /**
     * Caller must hold LOCK; reset first clears the callback and network, so a failed path keeps
     * only its FAILED state and error code.
     */
    private static int markFailed(PathState state, int error) {
        state.reset();
        state.state = STATE_FAILED;
        state.error = error;
        sChangeCount++;
        return error;
    }

    private static void unregisterQuietly(ConnectivityManager connectivityManager, PathCallback callback) {
        if (connectivityManager == null || callback == null) {
            return;
        }

        try {
            connectivityManager.unregisterNetworkCallback(callback);
        } catch (IllegalArgumentException ignored) {
            // The callback is not registered (anymore).
        } catch (RuntimeException exception) {
            // Other runtime failures are logged and swallowed so the caller goes on to reset the
            // path.
            Log.e(TAG, "unregisterNetworkCallback failed", exception);
        }
    }

    /**
     * The application context is cached rather than the activity; null is returned until a Unity
     * activity exists, which request turns into ERROR_NO_CONTEXT.
     */
    private static ConnectivityManager getConnectivityManager() {
        Context context;
        synchronized (LOCK) {
            if (sAppContext == null && UnityPlayer.currentActivity != null) {
                sAppContext = UnityPlayer.currentActivity.getApplicationContext();
            }

            context = sAppContext;
        }

        if (context == null) {
            return null;
        }

        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static boolean isValidType(int type) {
        return type >= 0 && type < TYPE_COUNT;
    }

    /**
     * Per-type record; every field is read and written only under LOCK.
     */
    private static final class PathState {
        int state = STATE_NONE;
        int error = ERROR_NONE;
        Network network;
        PathCallback callback;
        long handle;
        boolean blocked;
        boolean validated;

        /**
         * Clearing callback makes any still-registered old callback fail the identity checks in
         * PathCallback, so its events are dropped.
         */
        void reset() {
            state = STATE_NONE;
            error = ERROR_NONE;
            network = null;
            handle = 0L;
            blocked = false;
            validated = false;
            callback = null;
        }
    }

    /**
     * Bound to one type; each handler first checks it is still that path's current callback, so
     * events from a replaced or released callback change nothing.
     */
    private static final class PathCallback extends ConnectivityManager.NetworkCallback {
        private final int type;

        PathCallback(int type) {
            this.type = type;
        }

        @Override
        public void onAvailable(Network network) {
            synchronized (LOCK) {
                PathState state = PATHS[type];
                if (state.callback != this) {
                    return;
                }

                // The flags start false for the new network; onCapabilitiesChanged and
                // onBlockedStatusChanged set them afterwards.
                state.state = STATE_AVAILABLE;
                state.error = ERROR_NONE;
                state.network = network;
                state.handle = network.getNetworkHandle();
                state.blocked = false;
                state.validated = false;
                sChangeCount++;
            }

            Log.i(TAG, "onAvailable type=" + type + " network=" + network);
        }

        @Override
        public void onLost(Network network) {
            synchronized (LOCK) {
                PathState state = PATHS[type];
                // Loss of a network other than the recorded one is ignored; the callback stays
                // stored, so a later request unregisters it before asking again.
                if (state.callback != this || !network.equals(state.network)) {
                    return;
                }

                state.state = STATE_LOST;
                state.network = null;
                state.handle = 0L;
                state.blocked = false;
                state.validated = false;
                sChangeCount++;
            }

            Log.i(TAG, "onLost type=" + type + " network=" + network);
        }

        @Override
        public void onUnavailable() {
            synchronized (LOCK) {
                PathState state = PATHS[type];
                if (state.callback != this) {
                    return;
                }

                // Only state and error change here, and the callback stays stored for request to
                // replace.
                state.state = STATE_UNAVAILABLE;
                state.error = ERROR_UNAVAILABLE;
                sChangeCount++;
            }

            Log.i(TAG, "onUnavailable type=" + type);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            // Read before locking since it depends only on the argument; the counter is bumped
            // only when the flag actually flips.
            boolean validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            synchronized (LOCK) {
                PathState state = PATHS[type];
                if (state.callback != this || !network.equals(state.network) || state.validated == validated) {
                    return;
                }

                state.validated = validated;
                sChangeCount++;
            }
        }

        @Override
        public void onBlockedStatusChanged(Network network, boolean blocked) {
            synchronized (LOCK) {
                PathState state = PATHS[type];
                // Repeated reports of the same blocked value are dropped, so they neither bump the
                // counter nor log.
                if (state.callback != this || !network.equals(state.network) || state.blocked == blocked) {
                    return;
                }

                state.blocked = blocked;
                sChangeCount++;
            }

            Log.i(TAG, "onBlockedStatusChanged type=" + type + " blocked=" + blocked);
        }
    }
}
