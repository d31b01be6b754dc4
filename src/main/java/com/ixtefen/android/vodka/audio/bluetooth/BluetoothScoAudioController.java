/*
 * Performs the audio-system side of Bluetooth call routing for BluetoothAudioRouteController and
 * reports results through that controller's notify methods. On Android 12+ it first tries an
 * available Bluetooth communication device, classic SCO before BLE, set with
 * setCommunicationDevice. Otherwise it queries isBluetoothScoOn on a background thread, then
 * starts SCO from the handler. operationInProgress lets only one such start be pending.
 * releaseCommunicationRoute bumps releaseCount to cancel a start still waiting on its query.
 */
package com.ixtefen.android.vodka.audio.bluetooth;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.ixtefen.android.vodka.utils.ThreadUtil;

import java.util.List;

import timber.log.Timber;

/**
 * 蓝牙 SCO/communication device 专用控制器。
 * <p>
 * 新旧 Android 的设备选择、sco 生命周期、legacy 状态查询都集中在这里；
 * {@link BluetoothAudioRouteController} 只保留蓝牙路由流程和重试决策。
 */
class BluetoothScoAudioController {
    private static final String TAG = BluetoothScoAudioController.class.getSimpleName();

    private final AudioManager audioManager;
    private final Handler handler;
    /**
     * Owner that receives ready and setup-failed reports.
     */
    private final BluetoothAudioRouteController controller;
    private final Object lock = new Object();

    /**
     * Set only from SCO broadcasts, a reused Android 12+ device, or release. It is not
     * synchronized. lock guards only operationInProgress and releaseCount.
     */
    private boolean isConnected = false;
    /**
     * True from the moment a start claims it until that start's handler step finishes or a release
     * occurs. Overlapping starts are skipped while it is set.
     */
    private boolean operationInProgress = false;
    /** Counts releases under lock, so a start posted before a release does not run after it. */
    private int releaseCount = 0;

    BluetoothScoAudioController(
            AudioManager audioManager,
            Handler handler,
            BluetoothAudioRouteController controller
    ) {
        this.audioManager = audioManager;
        this.handler = handler;
        this.controller = controller;
    }

    void markConnected() {
        isConnected = true;
    }

    void markDisconnected() {
        isConnected = false;
    }

    boolean isConnected() {
        return isConnected;
    }

    boolean isCommunicationDevice(AudioDeviceInfo device) {
        if (device == null) return false;
        int type = device.getType();
        // Only SCO and BLE headset or speaker types count; A2DP output types do not.
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                || type == AudioDeviceInfo.TYPE_BLE_SPEAKER;
    }

    boolean hasBluetoothCommunicationDevice() {
        return findBluetoothCommunicationDevice() != null;
    }

    boolean isCommunicationDeviceActive() {
        // Before Android 12 there is no communication-device API, so the answer is false.
        if (audioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        try {
            return isCommunicationDevice(audioManager.getCommunicationDevice());
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to query current communication device");
            return false;
        }
    }

    boolean activateCommunicationRoute() {
        if (audioManager == null) return false;
        Timber.tag(TAG).d("Routing to Bluetooth communication device");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo bluetoothDevice = findBluetoothCommunicationDevice();
            if (bluetoothDevice == null) {
                Timber.tag(TAG).i("No Bluetooth communication device is available");
                return false;
            }
            try {
                // Compared by reference, so a distinct AudioDeviceInfo object for the same device
                // is set again.
                if (audioManager.getCommunicationDevice() != bluetoothDevice) {
                    audioManager.setCommunicationDevice(bluetoothDevice);
                }
                // Speakerphone is switched off so the loudspeaker does not keep the call output.
                audioManager.setSpeakerphoneOn(false);
                return true;
            } catch (Exception e) {
                Timber.tag(TAG).i(e, "Failed to set Bluetooth communication device");
                return false;
            }
        }
        // The pre-12 path does not start SCO. It returns true whenever speakerphone can be
        // switched off.
        try {
            audioManager.setSpeakerphoneOn(false);
            return true;
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to route legacy Bluetooth communication");
            return false;
        }
    }

    boolean isCommunicationModeActive() {
        if (audioManager == null) return false;
        try {
            return audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to query audio mode for Bluetooth route");
            return false;
        }
    }

    void start(int routingVersion) {
        if (!isCommunicationModeActive()) {
            Timber.tag(TAG).d("Skip SCO start outside communication mode");
            // Starting outside communication mode is reported as a setup failure.
            controller.notifyRouteSetupFailed(routingVersion);
            return;
        }

        // Android 12+ device 已存在就不再重复走 SCO 流程，直接复用现成通信设备。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && hasBluetoothCommunicationDevice()) {
            if (activateCommunicationRoute()) {
                // This path never calls startBluetoothSco, so the connected flag is set directly
                // rather than through a broadcast.
                markConnected();
                controller.notifyRouteReady("bluetoothCommunicationDeviceActivated", routingVersion);
            } else {
                controller.notifyRouteSetupFailed(routingVersion);
            }
            return;
        }

        final int startedAfterRelease;
        // A start that finds one already pending returns silently, with no callback.
        synchronized (lock) {
            if (operationInProgress) {
                Timber.tag(TAG).d("SCO operation already in progress");
                return;
            }
            operationInProgress = true;
            // Snapshot compared after the query to detect a release in between.
            startedAfterRelease = releaseCount;
        }

        // The SCO state query runs on the network thread. The remaining steps and their callbacks
        // return to handler.
        ThreadUtil.runOnNetworkThread(() -> {
            boolean scoOnQuery = isBluetoothScoOn();
            handler.post(() -> startAfterScoStateChecked(routingVersion, scoOnQuery, startedAfterRelease));
        });
    }

    private void startAfterScoStateChecked(int routingVersion, boolean scoOnQuery, int startedAfterRelease) {
        synchronized (lock) {
            // Released meanwhile: the start is dropped, and the in-progress flag, if set, belongs
            // to a newer start.
            if (startedAfterRelease != releaseCount) {
                Timber.tag(TAG).d("Skip SCO start released during async check");
                return;
            }
        }
        try {
            // Rechecked because the mode may have changed while the query ran.
            if (!isCommunicationModeActive()) {
                Timber.tag(TAG).d("Skip SCO start after async check outside communication mode");
                controller.notifyRouteSetupFailed(routingVersion);
                return;
            }
            if (!audioManager.isBluetoothScoAvailableOffCall()) {
                Timber.tag(TAG).d("SCO not available");
                controller.notifyRouteSetupFailed(routingVersion);
                return;
            }
            Timber.tag(TAG).d("startBluetoothSco (scoOnQuery=%s)", scoOnQuery);
            // Success is not known here; it arrives later as the SCO_AUDIO_STATE_UPDATED
            // broadcast, which the owner turns into markConnected.
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to start Bluetooth SCO");
            controller.notifyRouteSetupFailed(routingVersion);
        } finally {
            // Cleared on every path through the try, so a failure cannot block later starts.
            synchronized (lock) {
                operationInProgress = false;
            }
        }
    }

    void releaseCommunicationRoute() {
        // Stops SCO when either the flag or the audio system says it is on. This covers a link the
        // flag did not record.
        if (isConnected || isBluetoothScoOn()) {
            stopBluetoothScoAndClearFlag("releaseCommunicationRoute");
        } else {
            Timber.tag(TAG).d("releaseCommunicationRoute: no active SCO route");
        }
        clearBluetoothCommunicationDevice();
        isConnected = false;
        synchronized (lock) {
            operationInProgress = false;
            // For example, a start snapshots 4, a release makes it 5, and the posted step then
            // sees 4 != 5 and stops.
            releaseCount++;
        }
    }

    private AudioDeviceInfo findBluetoothCommunicationDevice() {
        if (audioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null;
        try {
            List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
            AudioDeviceInfo preferredDevice = null;
            for (AudioDeviceInfo device : devices) {
                if (device == null) continue;
                // 同时存在 BLE 和 SCO 时，优先选经典 SCO 设备。
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return device;
                }
                // The first BLE candidate is kept while the scan continues looking for a classic
                // SCO device.
                if (preferredDevice == null && isCommunicationDevice(device)) {
                    preferredDevice = device;
                }
            }
            return preferredDevice;
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to query available communication devices");
            return null;
        }
    }

    private boolean isBluetoothScoOn() {
        if (audioManager == null) return false;
        try {
            return audioManager.isBluetoothScoOn();
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to query Bluetooth SCO state");
            return false;
        }
    }

    private void stopBluetoothScoAndClearFlag(String tag) {
        if (audioManager == null) return;
        try {
            Timber.tag(TAG).d("%s: stopBluetoothSco", tag);
            audioManager.stopBluetoothSco();
            // Clears the SCO routing flag along with stopping the link.
            audioManager.setBluetoothScoOn(false);
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to stop Bluetooth SCO");
        }
    }

    private void clearBluetoothCommunicationDevice() {
        if (audioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        try {
            AudioDeviceInfo communicationDevice = audioManager.getCommunicationDevice();
            // Cleared only when the current device is a Bluetooth one, so a wired or built-in
            // selection stays.
            if (isCommunicationDevice(communicationDevice)) {
                Timber.tag(TAG).d("clear Bluetooth communication device");
                audioManager.clearCommunicationDevice();
            }
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to clear Bluetooth communication device");
        }
    }
}
