/*
 * Maps wired analog and USB audio outputs onto the shared route-controller contract. Plug
 * broadcasts become delayed ready, lost or status callbacks on the given handler, and each one
 * carries the caller's generation unchanged. Activation turns speakerphone off. On API 31+, while
 * the mode is in-communication, it also picks the first wired or USB device from the available
 * communication devices and makes it the communication device. Availability and activity checks
 * query the AudioManager on every call, so the class keeps no route state beyond its constructor
 * arguments.
 */
package com.ixtefen.android.vodka.audio.wiredheadset;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.ixtefen.android.vodka.audio.AudioRouteController;

import timber.log.Timber;

/** Owns wired headset and wired USB route behavior. */
public class WiredHeadsetRouteController implements AudioRouteController {
	private static final String TAG = "WiredHeadsetRouteController";
	/**
	 * Each plug event is reported this long after the broadcast, so the platform has time to
	 * expose or drop the device before the callback runs.
	 */
	private static final long WIRED_HEADSET_SETTLE_DELAY_MS = 300;

	private final AudioManager audioManager;
	private final Handler handler;
	private final Callback callback;

	public WiredHeadsetRouteController(AudioManager audioManager, Handler handler, Callback callback) {
		this.audioManager = audioManager;
		this.handler = handler;
		this.callback = callback;
	}

	@Override
	public void addRouteChangeActionsTo(IntentFilter filter) {
		filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
	}

	@Override
	public boolean handleRouteChangeIntent(Context context, Intent intent, int generation) {
		if (AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			// A broadcast without the "state" extra yields -1 and goes to the unknown branch
			// below.
			int state = intent.getIntExtra("state", -1);
			Timber.tag(TAG).d("Wired headset plug state changed: %d", state);
			if (state == 1) {
				// The generation is captured in the lambda, so a callback that fires 300 ms later
				// still carries the value from when this broadcast arrived, even if newer
				// broadcasts have been handled since.
				handler.postDelayed(() -> callback.onRouteReady(this, "wiredHeadsetPlugSettled", generation), WIRED_HEADSET_SETTLE_DELAY_MS);
			} else if (state == 0) {
				handler.postDelayed(() -> callback.onRouteLost(this, "wiredHeadsetUnplugSettled", generation), WIRED_HEADSET_SETTLE_DELAY_MS);
			} else {
				handler.postDelayed(() -> callback.onRouteStatusChanged(this, "wiredHeadsetPlugUnknown", generation), WIRED_HEADSET_SETTLE_DELAY_MS);
			}
			// Returns true for every plug broadcast, whatever its state, so the caller knows this
			// controller consumed it.
			return true;
		}
		return false;
	}

	@Override
	public boolean activateRoute(int generation) {
		// The generation is ignored; routeToHeadset returns false only when there is no
		// AudioManager.
		return routeToHeadset();
	}

	@Override
	public void deactivateRoute(int generation) {
	}

	@Override
	public void startRouteMonitoring(int generation) {
		// No dedicated platform listener is needed beyond the broadcast filter above.
	}

	@Override
	public void stopRouteMonitoring() {
		// No dedicated platform listener is needed beyond the broadcast filter above.
	}

	@Override
	public boolean isRouteActiveOrPending() {
		// Reports true if the current communication device is wired or USB (API 31+), or if any
		// such output is merely connected. A plugged headset therefore counts as active or pending
		// even before activateRoute runs.
		return isCommunicationDeviceActive() || isWiredDeviceConnected();
	}

	@Override
	public void restoreIdleRoute() {
	}

	@Override
	public boolean isRouteAvailable() {
		return isWiredDeviceConnected();
	}

	@Override
	public boolean shouldWaitBeforeUsingSpeaker() {
		return false;
	}

	@Override
	public boolean matchesAnyAudioDevice(AudioDeviceInfo[] deviceInfos) {
		if (deviceInfos == null) {
			return false;
		}
		for (AudioDeviceInfo deviceInfo : deviceInfos) {
			// Only output (sink) entries count, so an input-only entry of a wired or USB type does
			// not match. Null array entries are skipped.
			if (deviceInfo != null && deviceInfo.isSink() && isWiredDeviceType(deviceInfo.getType())) {
				return true;
			}
		}
		return false;
	}

	private boolean routeToHeadset() {
		if (audioManager == null) {
			return false;
		}
		// Below API 31 there is no communication-device API, so turning speakerphone off is the
		// whole route change.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			audioManager.setSpeakerphoneOn(false);
			return true;
		}
		// Outside MODE_IN_COMMUNICATION, any explicit communication device is cleared and the
		// platform's default routing decides.
		if (!isCommunicationModeActive()) {
			audioManager.clearCommunicationDevice();
			return true;
		}
		return routeCommunicationToHeadset();
	}

	private boolean routeCommunicationToHeadset() {
		// Repeats the version guard so the method stays valid if it is called on its own.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			audioManager.setSpeakerphoneOn(false);
			return true;
		}

		AudioDeviceInfo[] availableDevices = availableCommunicationDevices();
		logAvailableCommunicationDevices(availableDevices);
		AudioDeviceInfo selectedDevice = selectWiredCommunicationDevice(availableDevices);
		if (selectedDevice != null) {
			try {
				AudioDeviceInfo currentDevice = audioManager.getCommunicationDevice();
				// Compares by id and skips setCommunicationDevice when the wired device is already
				// selected.
				if (currentDevice == null || currentDevice.getId() != selectedDevice.getId()) {
					boolean applied = audioManager.setCommunicationDevice(selectedDevice);
					Timber.tag(TAG).i(
							"Route wired communication device: type=%d, id=%d, applied=%s",
							selectedDevice.getType(),
							selectedDevice.getId(),
							applied
					);
				}
				// Speakerphone is turned off whether or not setCommunicationDevice reported the
				// change as applied.
				audioManager.setSpeakerphoneOn(false);
				return true;
			} catch (Exception ex) {
				Timber.tag(TAG).i(ex, "setCommunicationDevice failed for wired headset type=%d", selectedDevice.getType());
			}
		} else {
			// When no wired device is listed, the current communication device is left as it is
			// rather than forced to the earpiece.
			Timber.tag(TAG).w("No wired communication device exposed (current=%s); skip earpiece fallback for wired headset",
					describeDevice(audioManager.getCommunicationDevice()));
		}
		// Reached after a failed set or when no device was found, and still returns true, so
		// callers cannot tell these cases from success.
		audioManager.setSpeakerphoneOn(false);
		return true;
	}

	private AudioDeviceInfo[] availableCommunicationDevices() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			return new AudioDeviceInfo[0];
		}
		try {
			// A failing query is logged and turned into an empty array, so callers never get null.
			return audioManager.getAvailableCommunicationDevices().toArray(new AudioDeviceInfo[0]);
		} catch (Exception ex) {
			Timber.tag(TAG).i(ex, "Failed to query available communication devices");
			return new AudioDeviceInfo[0];
		}
	}

	private AudioDeviceInfo selectWiredCommunicationDevice(AudioDeviceInfo[] availableDevices) {
		// Returns the first wired or USB entry in platform order; with [earpiece, USB headset,
		// wired headset] the USB headset is chosen.
		for (AudioDeviceInfo deviceInfo : availableDevices) {
			if (isCommunicationDevice(deviceInfo)) {
				return deviceInfo;
			}
		}
		return null;
	}

	private void logAvailableCommunicationDevices(AudioDeviceInfo[] devices) {
		if (devices.length == 0) {
			Timber.tag(TAG).i("Available communication devices: none");
			return;
		}
		StringBuilder builder = new StringBuilder();
		for (AudioDeviceInfo device : devices) {
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append(describeDevice(device));
		}
		Timber.tag(TAG).i("Available communication devices: %s", builder);
	}

	private String describeDevice(AudioDeviceInfo deviceInfo) {
		if (deviceInfo == null) {
			return "none";
		}
		return "type=" + deviceInfo.getType() + ",id=" + deviceInfo.getId();
	}

	private boolean isCommunicationModeActive() {
		if (audioManager == null) {
			return false;
		}
		try {
			return audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
		} catch (Exception ex) {
			Timber.tag(TAG).i(ex, "Failed to query audio mode for wired route");
			return false;
		}
	}

	/**
	 * Scans every output device; a query failure is logged and treated as not connected.
	 */
	private boolean isWiredDeviceConnected() {
		if (audioManager == null) {
			return false;
		}
		try {
			for (AudioDeviceInfo deviceInfo : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
				if (isWiredDeviceType(deviceInfo.getType())) {
					return true;
				}
			}
		} catch (Exception ex) {
			Timber.tag(TAG).i(ex, "Failed to query wired audio devices");
		}
		return false;
	}

	private boolean isCommunicationDeviceActive() {
		if (audioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			return false;
		}
		try {
			// A null current device makes isCommunicationDevice return false.
			return isCommunicationDevice(audioManager.getCommunicationDevice());
		} catch (Exception ex) {
			Timber.tag(TAG).i(ex, "Failed to query current wired communication device");
			return false;
		}
	}

	private boolean isCommunicationDevice(AudioDeviceInfo deviceInfo) {
		return deviceInfo != null && isWiredDeviceType(deviceInfo.getType());
	}

	/**
	 * This is the single list of device types the controller treats as its own, shared by
	 * availability, activity, selection and device matching.
	 */
	private boolean isWiredDeviceType(int type) {
		return type == AudioDeviceInfo.TYPE_WIRED_HEADSET
				|| type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
				|| type == AudioDeviceInfo.TYPE_USB_HEADSET
				|| type == AudioDeviceInfo.TYPE_USB_DEVICE
				|| type == AudioDeviceInfo.TYPE_USB_ACCESSORY;
	}
}
