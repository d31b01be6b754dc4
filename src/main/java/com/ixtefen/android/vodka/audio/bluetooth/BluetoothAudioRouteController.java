/*
 * Decides whether a Bluetooth headset can carry call audio, and puts it into use. Availability is
 * the OR of three signals: connected devices on the headset profile proxy, an Android 12+
 * Bluetooth communication device, and the adapter's headset profile state. Adapter, ACL and SCO
 * broadcasts arrive through handleRouteChangeIntent. A device connect, or the start of monitoring,
 * requests the headset proxy and polls once a second until a route appears, then reports ready or
 * lost. The SCO and communication-device work is delegated to BluetoothScoAudioController, which
 * reports back through the package-private notify methods. SCO drops during communication mode are
 * retried a bounded number of times.
 */
package com.ixtefen.android.vodka.audio.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;

import com.ixtefen.android.vodka.audio.AudioRouteController;

import java.util.List;

import timber.log.Timber;

/**
 * 蓝牙音频路由控制器。
 * <p>
 * 负责蓝牙 headset profile、设备连接广播和 SCO/BLE communication device 相关的路由流程。
 */
public class BluetoothAudioRouteController implements AudioRouteController {
    private static final String TAG = BluetoothAudioRouteController.class.getSimpleName();
    /**
     * The wait checks once at once, then up to 8 more times, 1 s apart. A headset that never
     * appears is therefore reported lost about 8 s after the wait starts.
     */
    private static final int PROFILE_READY_RETRY_MAX = 8;
    private static final long PROFILE_READY_RETRY_DELAY_MS = 1_000L;
    /**
     * SCO restarts allowed per cycle. The count resets when SCO connects and when monitoring
     * starts or stops.
     */
    private static final int SCO_RETRY_MAX = 3;
    private static final long SCO_RETRY_DELAY_MS = 1_000L;

    private final Context context;
    private final Handler handler;
    private final Callback callback;
    private final BluetoothScoAudioController scoAudioController;
    /**
     * Null on a device without Bluetooth; each method that uses it checks for null first.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Proxy kept only from the current listener. It is cleared by closeHeadsetProfileProxy or when
     * the profile service disconnects.
     */
    private BluetoothProfile bluetoothHeadset;
    /** The listener of the latest proxy request; null once monitoring stops. */
    private BluetoothProfile.ServiceListener headsetProfileListener;
    /** Marks the posted profile-wait retries, so a new wait removes those of an earlier one. */
    private final Object profileReadyRetryToken = new Object();
    /**
     * True while a profile wait runs. shouldWaitBeforeUsingSpeaker also reads it.
     */
    private boolean waitingForBluetoothProfileReady = false;
    private int profileReadyRetryCount = 0;
    private int scoRetryCount = 0;

    public BluetoothAudioRouteController(
            Context context,
            AudioManager audioManager,
            Handler handler,
            Callback callback
    ) {
        // The application context avoids holding a shorter-lived Context, such as an Activity, for
        // as long as this controller lives.
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.callback = callback;
        // Passes itself so the SCO controller reports through this controller's notify methods and
        // callback.
        this.scoAudioController = new BluetoothScoAudioController(audioManager, handler, this);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void addRouteChangeActionsTo(IntentFilter intentFilter) {
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    }

    @Override
    public boolean handleRouteChangeIntent(Context context, Intent intent, int routingVersion) {
        String action = intent.getAction();
        if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            handleScoAudioStateUpdated(intent, routingVersion);
            return true;
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            handleBluetoothAdapterStateChanged(intent, routingVersion);
            return true;
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            handleBluetoothDeviceConnected(routingVersion);
            return true;
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            handleBluetoothDeviceDisconnected(routingVersion);
            return true;
        }
        return false;
    }

    @Override
    public void startRouteMonitoring(int routingVersion) {
        // Counters are reset before the flag is raised and the proxy requested. The first wait
        // check runs immediately, so a headset that is already connected is reported ready without
        // a one-second delay.
        resetProfileReadyRetryCount();
        resetScoRetryCount();
        startWaitingForBluetoothProfileReady();
        requestBluetoothHeadsetProfile(routingVersion);
        waitForBluetoothProfileReady(routingVersion);
    }

    @Override
    public void stopRouteMonitoring() {
        resetProfileReadyRetryCount();
        resetScoRetryCount();
        stopWaitingForBluetoothProfileReady();
        // Clearing the listener before closing means a proxy that arrives later sees itself
        // superseded and closes itself.
        headsetProfileListener = null;
        closeHeadsetProfileProxy();
    }

    @Override
    public void restoreIdleRoute() {
        scoAudioController.releaseCommunicationRoute();
    }

    @Override
    public boolean isRouteAvailable() {
        // Any one of the three signals counts. The adapter state answers even while no proxy is
        // bound.
        return isHeadsetAvailable()
                || scoAudioController.hasBluetoothCommunicationDevice()
                || isHeadsetConnectedByAdapter();
    }

    @Override
    public boolean isRouteActiveOrPending() {
        // Also counts audio that is already routed, such as SCO marked connected, even when no
        // headset is reported.
        return isRouteAvailable()
                || scoAudioController.isConnected()
                || scoAudioController.isCommunicationDeviceActive();
    }

    @Override
    public boolean shouldWaitBeforeUsingSpeaker() {
        // Holds the speaker back only while a wait runs and a headset is already visible, not
        // merely because Bluetooth is on.
        return waitingForBluetoothProfileReady
                && (isHeadsetConnectedByAdapter() || scoAudioController.hasBluetoothCommunicationDevice());
    }

    @Override
    public boolean activateRoute(int routingVersion) {
        // Continues if a headset is seen or if SCO is already up.
        if (!isRouteAvailable() && !scoAudioController.isConnected()) {
            Timber.tag(TAG).d("Skip Bluetooth communication route activation: no headset");
            return false;
        }

        // Activation ends any profile wait. Its pending retries then return at the flag check
        // instead of reporting ready or lost.
        stopWaitingForBluetoothProfileReady();
        // Bluetooth routing is attempted only in MODE_IN_COMMUNICATION. Outside that mode, any SCO
        // link or communication device is released.
        if (!scoAudioController.isCommunicationModeActive()) {
            Timber.tag(TAG).d("Skip Bluetooth communication route outside communication mode");
            scoAudioController.releaseCommunicationRoute();
            return false;
        }
        // With an existing device or live SCO, the route is set synchronously and its result
        // returned. Otherwise SCO starts asynchronously, true only means it was requested, and the
        // outcome arrives as callbacks.
        if (scoAudioController.hasBluetoothCommunicationDevice() || scoAudioController.isConnected()) {
            return scoAudioController.activateCommunicationRoute();
        }

        scoAudioController.start(routingVersion);
        return true;
    }

    @Override
    public void deactivateRoute(int routingVersion) {
        scoAudioController.releaseCommunicationRoute();
    }

    @Override
    public boolean matchesAnyAudioDevice(AudioDeviceInfo[] deviceInfos) {
        if (deviceInfos == null) {
            return false;
        }
        for (AudioDeviceInfo deviceInfo : deviceInfos) {
            if (scoAudioController.isCommunicationDevice(deviceInfo)) {
                return true;
            }
        }
        return false;
    }

    private void handleScoAudioStateUpdated(Intent intent, int routingVersion) {
        // The -1 default means a missing extra matches neither branch. CONNECTING and ERROR states
        // are ignored as well.
        int state = intent.getIntExtra(
                AudioManager.EXTRA_SCO_AUDIO_STATE,
                -1
        );
        Timber.tag(TAG).d("SCO state = %s", state);
        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            handleScoConnected(routingVersion);
        } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            handleScoDisconnected(routingVersion);
        }
    }

    private void handleScoConnected(int routingVersion) {
        // SCO that comes up in another audio mode is torn down rather than marked connected.
        if (!scoAudioController.isCommunicationModeActive()) {
            Timber.tag(TAG).d("Release SCO connected outside communication mode");
            scoAudioController.releaseCommunicationRoute();
            notifyRouteStatusChanged("bluetoothScoConnectedInMediaMode", routingVersion);
            return;
        }

        scoAudioController.markConnected();
        // A successful connection restores the full retry budget.
        scoRetryCount = 0;
        notifyRouteReady("bluetoothScoConnected", routingVersion);
    }

    private void handleScoDisconnected(int routingVersion) {
        // SCO 断开时一定更新连接状态。
        scoAudioController.markDisconnected();
        if (!scoAudioController.isCommunicationModeActive()) {
            notifyRouteStatusChanged("bluetoothScoDisconnectedInMediaMode", routingVersion);
            return;
        }

        // Runs before the status callback, so a setup failure from the retry check is reported
        // first.
        retryScoIfNeeded(routingVersion);
        notifyRouteStatusChanged("bluetoothScoDisconnected", routingVersion);
    }

    private void handleBluetoothDeviceConnected(int routingVersion) {
        // 蓝牙物理连接建立后，headset profile 不一定立即就绪，所以这里异步开启等待。
        Timber.tag(TAG).d("Bluetooth device connected, wait for headset profile");
        // Same sequence as startRouteMonitoring, except that the SCO retry count is kept.
        resetProfileReadyRetryCount();
        startWaitingForBluetoothProfileReady();
        requestBluetoothHeadsetProfile(routingVersion);
        waitForBluetoothProfileReady(routingVersion);
        // Posted, not called directly. If the wait above already found a headset, its ready
        // callback is delivered before this status change.
        handler.post(() -> callback.onRouteStatusChanged(
                this,
                "bluetoothDeviceConnected",
                routingVersion
        ));
    }

    private void handleBluetoothAdapterStateChanged(Intent intent, int routingVersion) {
        int state = intent.getIntExtra(
                BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.ERROR
        );
        // Only TURNING_OFF and OFF act. ON, TURNING_ON and a missing extra (ERROR) return early.
        switch (state) {
            case BluetoothAdapter.STATE_TURNING_OFF:
            case BluetoothAdapter.STATE_OFF:
                break;
            default:
                return;
        }
        Timber.tag(TAG).d("Bluetooth adapter disabled: state=%s", state);
        stopWaitingForBluetoothProfileReady();
        scoAudioController.releaseCommunicationRoute();
        notifyRouteLost("bluetoothAdapterDisabled", routingVersion);
    }

    private void handleBluetoothDeviceDisconnected(int routingVersion) {
        // 延迟一段时间后再通知路由丢失。
        Timber.tag(TAG).d("Bluetooth device disconnected");
        // Another device (a watch, a car kit) leaving keeps a headset that is still connected.
        if (isRouteAvailable()) {
            Timber.tag(TAG).d("Bluetooth headset still connected, keep its route");
            return;
        }
        stopWaitingForBluetoothProfileReady();
        scoAudioController.releaseCommunicationRoute();
        // The loss is reported after PROFILE_READY_RETRY_DELAY_MS, carrying this broadcast's
        // routingVersion.
        handler.postDelayed(() -> callback.onRouteLost(
                        this,
                        "bluetoothDeviceDisconnected",
                        routingVersion
                ),
                PROFILE_READY_RETRY_DELAY_MS);
    }

    private void startWaitingForBluetoothProfileReady() {
        // Dropping the queued retries of an earlier wait leaves a single poll chain, which runs
        // with the new routingVersion.
        handler.removeCallbacksAndMessages(profileReadyRetryToken);
        waitingForBluetoothProfileReady = true;
    }

    private void stopWaitingForBluetoothProfileReady() {
        waitingForBluetoothProfileReady = false;
    }

    private void resetProfileReadyRetryCount() {
        profileReadyRetryCount = 0;
    }

    private void resetScoRetryCount() {
        scoRetryCount = 0;
    }

    private void waitForBluetoothProfileReady(int routingVersion) {
        // Clearing the flag is what ends a pending retry chain. Its posted runnable returns here
        // unless a new wait has removed it first.
        if (!waitingForBluetoothProfileReady) return;
        if (isRouteAvailable()) {
            stopWaitingForBluetoothProfileReady();
            resetProfileReadyRetryCount();
            Timber.tag(TAG).d("Bluetooth communication route available");
            notifyRouteReady("bluetoothProfileReady", routingVersion);
            return;
        }
        // Starting from 0, the count reaches 8 on the eighth post. The ninth check then takes the
        // else branch.
        if (profileReadyRetryCount < PROFILE_READY_RETRY_MAX) {
            profileReadyRetryCount++;
            Timber.tag(TAG).d("Bluetooth headset profile not ready, retry %d", profileReadyRetryCount);
            HandlerCompat.postDelayed(
                    handler,
                    () -> waitForBluetoothProfileReady(routingVersion),
                    profileReadyRetryToken,
                    PROFILE_READY_RETRY_DELAY_MS
            );
        } else {
            Timber.tag(TAG).i("Bluetooth headset profile not ready after max retries");
            stopWaitingForBluetoothProfileReady();
            resetProfileReadyRetryCount();
            // Running out of retries is reported as a lost route, not as a setup failure.
            notifyRouteLost("bluetoothProfileRetryExhausted", routingVersion);
        }
    }

    private void retryScoIfNeeded(int routingVersion) {
        if (!scoAudioController.isCommunicationModeActive()) {
            Timber.tag(TAG).d("Skip SCO retry outside communication mode");
            return;
        }
        // With no headset left, retrying cannot help, so failure is reported at once.
        if (!isRouteAvailable()) {
            Timber.tag(TAG).d("Skip SCO retry: no connected Bluetooth headset");
            notifyRouteSetupFailed(routingVersion);
            return;
        }
        if (scoRetryCount >= SCO_RETRY_MAX) {
            Timber.tag(TAG).i("SCO retry limit reached");
            notifyRouteSetupFailed(routingVersion);
            return;
        }
        // Counted before posting. From 0, three retries run; the fourth consecutive disconnect
        // reports failure.
        scoRetryCount++;
        Timber.tag(TAG).d("Retry SCO %s", scoRetryCount);
        // start rechecks the audio mode itself, since the mode may change during the delay.
        handler.postDelayed(
                () -> scoAudioController.start(routingVersion),
                SCO_RETRY_DELAY_MS
        );
    }

    @SuppressLint("MissingPermission")
    private void requestBluetoothHeadsetProfile(int routingVersion) {
        if (bluetoothAdapter == null) return;
        // Any held proxy is closed first, so at most one is kept.
        closeHeadsetProfileProxy();
        bluetoothAdapter.getProfileProxy(
                this.context,
                headsetProfileListener = new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (profile == BluetoothProfile.HEADSET) {
                            // A later request or a stop has superseded this one: its proxy is not kept.
                            if (this != headsetProfileListener) {
                                bluetoothAdapter.closeProfileProxy(profile, proxy);
                                return;
                            }
                            Timber.tag(TAG).d("Bluetooth headset profile connected");
                            bluetoothHeadset = proxy;
                            // Ready is reported only when a headset is actually connected. A bound
                            // proxy with no devices stays silent and polling continues.
                            if (isRouteAvailable()) {
                                notifyRouteReady("bluetoothProfileConnected", routingVersion);
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        if (profile == BluetoothProfile.HEADSET) {
                            Timber.tag(TAG).d("Bluetooth headset profile disconnected");
                            // Dropping the proxy removes one availability signal; the adapter and
                            // device signals may still report a headset.
                            bluetoothHeadset = null;
                            notifyRouteLost("bluetoothProfileDisconnected", routingVersion);
                        }
                    }
                },
                BluetoothProfile.HEADSET
        );
    }

    @SuppressLint("MissingPermission")
    private void closeHeadsetProfileProxy() {
        if (bluetoothHeadset == null) return;
        Timber.tag(TAG).d("Closing Bluetooth headset profile proxy");
        try {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
            }
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to close Bluetooth profile proxy");
        } finally {
            // Cleared in finally, so a failed close never leaves a proxy for isHeadsetAvailable to
            // query.
            bluetoothHeadset = null;
        }
    }

    @SuppressLint("MissingPermission")
    private boolean isHeadsetAvailable() {
        if (bluetoothHeadset == null) return false;
        // On Android 12+, querying devices needs BLUETOOTH_CONNECT. Without it the headset counts
        // as unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
        ) != PackageManager.PERMISSION_GRANTED) {
            Timber.tag(TAG).i("Missing BLUETOOTH_CONNECT permission, skip connected headset query");
            return false;
        }
        try {
            List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
            // Any connected headset device counts; a null or empty list means none.
            return devices != null && !devices.isEmpty();
        } catch (SecurityException e) {
            Timber.tag(TAG).i(e, "Missing permission while querying Bluetooth headset devices");
            return false;
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to query Bluetooth headset devices");
            return false;
        }
    }

    @SuppressLint("MissingPermission")
    private boolean isHeadsetConnectedByAdapter() {
        if (bluetoothAdapter == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
        ) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            // Adapter-wide headset profile state, which is answerable without a bound proxy.
            return bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                    == BluetoothProfile.STATE_CONNECTED;
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to query Bluetooth headset profile state");
            return false;
        }
    }

    /**
     * Package-private so BluetoothScoAudioController reports through the same callback, with this
     * controller as the source. Callbacks run on the calling thread.
     */
    void notifyRouteReady(String reason, int routingVersion) {
        callback.onRouteReady(this, reason, routingVersion);
    }

    void notifyRouteLost(String reason, int routingVersion) {
        callback.onRouteLost(this, reason, routingVersion);
    }

    void notifyRouteStatusChanged(String reason, int routingVersion) {
        callback.onRouteStatusChanged(this, reason, routingVersion);
    }

    void notifyRouteSetupFailed(int routingVersion) {
        callback.onRouteSetupFailed(this, routingVersion);
    }
}
