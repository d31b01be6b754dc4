package com.ixtefen.android.vodka.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.ixtefen.android.vodka.audio.bluetooth.BluetoothAudioRouteController;
import com.ixtefen.android.vodka.audio.wiredheadset.WiredHeadsetRouteController;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.utils.ThreadUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

/**
 * The SDK's audio route coordinator over the platform AudioManager. It owns one route controller
 * per headset type (Bluetooth first, then wired), listens for their route broadcasts while a
 * channel is joined, and picks the output: the first available headset, else the loudspeaker.
 * With the microphone on it uses communication mode and activates the chosen route; with it off
 * it returns to normal (media) mode, where the platform routes media itself. All route work runs
 * on the main looper; each join or leave starts a new routing version, and controller callbacks
 * carrying an older version are ignored. The route key is "route_mode", e.g. "wired_communication".
 */
public class AudioManager {
    private static final String TAG = "VodkaAudioManager";
    static final String ROUTE_BLUETOOTH = "bluetooth";
    static final String ROUTE_WIRED = "wired";
    static final String ROUTE_SPEAKER = "speaker";
    static final String MODE_COMMUNICATION = "communication";
    static final String MODE_NORMAL = "normal";

    /** Told, on the network thread, when the output route changes; gets the key of the route left. */
    public interface HeadsetRouteChangedListener {
        void onHeadsetRouteChanged(String previousRouteKey);
    }

    private final Context appContext;
    private final android.media.AudioManager systemAudioManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioRouteController bluetoothController;
    private final AudioRouteController wiredController;
    private final List<AudioRouteController> routeControllers;
    /** Controllers whose setup failed in this routing version; skipped until they report again. */
    private final Set<AudioRouteController> failedControllers = new HashSet<>();
    private final AtomicInteger updateSequence = new AtomicInteger();
    private final AtomicInteger cancelledThrough = new AtomicInteger();
    private int routingVersion;
    private boolean channelJoined;
    private boolean receiverRegistered;
    private volatile boolean microphoneEnabled;
    private volatile String audioRoute;
    private volatile String audioMode = MODE_NORMAL;
    private volatile HeadsetRouteChangedListener headsetRouteChangedListener;

    private final AudioRouteController.Callback routeCallback = new AudioRouteController.Callback() {
        @Override
        public void onRouteReady(AudioRouteController controller, String reason, int version) {
            onRouteEvent(controller, reason, version, false);
        }

        @Override
        public void onRouteLost(AudioRouteController controller, String reason, int version) {
            onRouteEvent(controller, reason, version, false);
        }

        @Override
        public void onRouteStatusChanged(AudioRouteController controller, String reason, int version) {
            onRouteEvent(controller, reason, version, false);
        }

        @Override
        public void onRouteSetupFailed(AudioRouteController controller, int version) {
            onRouteEvent(controller, "routeSetupFailed", version, true);
        }
    };

    private final BroadcastReceiver routeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (AudioRouteController controller : routeControllers) {
                if (controller.handleRouteChangeIntent(context, intent, routingVersion)) {
                    return;
                }
            }
        }
    };

    /**
     * Throws IllegalStateException when the platform has no audio service.
     */
    public AudioManager(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        systemAudioManager = (android.media.AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        if (systemAudioManager == null) {
            throw new IllegalStateException("AUDIO_SERVICE is unavailable");
        }
        bluetoothController = new BluetoothAudioRouteController(appContext, systemAudioManager, handler, routeCallback);
        wiredController = new WiredHeadsetRouteController(systemAudioManager, handler, routeCallback);
        routeControllers = Arrays.asList(bluetoothController, wiredController);
        AudioRouteController available = firstAvailableController();
        audioRoute = available == null ? ROUTE_SPEAKER : routeName(available);
    }

    public void setHeadsetRouteChangedListener(HeadsetRouteChangedListener listener) {
        headsetRouteChangedListener = listener;
    }

    /**
     * Starts route monitoring for the joined channel, with the microphone off (normal mode).
     */
    public void onChannelJoined(VodkaNetConfigs netConfigs) {
        microphoneEnabled = false;
        runOnRouteThread(() -> {
            channelJoined = true;
            routingVersion++;
            failedControllers.clear();
            if (!receiverRegistered) {
                IntentFilter filter = new IntentFilter();
                for (AudioRouteController controller : routeControllers) {
                    controller.addRouteChangeActionsTo(filter);
                }
                ContextCompat.registerReceiver(appContext, routeChangeReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
                receiverRegistered = true;
            }
            for (AudioRouteController controller : routeControllers) {
                controller.startRouteMonitoring(routingVersion);
            }
            applyRoute("channelJoined", false);
        });
    }

    /**
     * Stops monitoring, releases any headset route and returns the platform to normal mode.
     */
    public void onChannelLeft() {
        microphoneEnabled = false;
        cancelPendingAudioRouteUpdates();
        runOnRouteThread(() -> {
            channelJoined = false;
            routingVersion++;
            failedControllers.clear();
            if (receiverRegistered) {
                try {
                    appContext.unregisterReceiver(routeChangeReceiver);
                } catch (IllegalArgumentException e) {
                    Timber.tag(TAG).w(e, "Route receiver was not registered");
                }
                receiverRegistered = false;
            }
            for (AudioRouteController controller : routeControllers) {
                controller.stopRouteMonitoring();
                controller.restoreIdleRoute();
            }
            applyRoute("channelLeft", false);
        });
    }

    public void setMicrophoneEnabledFlag(boolean enabled) {
        microphoneEnabled = enabled;
    }

    public boolean isMicrophoneEnabled() {
        return microphoneEnabled;
    }

    /**
     * True when a headset is in use, connected, or about to appear (Bluetooth profile still
     * coming up).
     */
    public boolean isHeadsetAudioRouteActiveOrExpected() {
        for (AudioRouteController controller : routeControllers) {
            if (controller.isRouteActiveOrPending() || controller.shouldWaitBeforeUsingSpeaker()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the route and mode for the microphone state on the route thread, then runs
     * afterRouteApplied. A cancelled update skips both, but completion always runs.
     */
    public void applyMicrophoneAudioRouteStateAsync(boolean micEnabled, String reason,
                                                    Runnable afterRouteApplied, Runnable completion) {
        int sequence = updateSequence.incrementAndGet();
        handler.post(() -> {
            try {
                if (sequence <= cancelledThrough.get()) {
                    Timber.tag(TAG).d("Skip cancelled route update: mic=%s, reason=%s", micEnabled, reason);
                    return;
                }
                applyRoute(reason, micEnabled);
                if (afterRouteApplied != null) {
                    afterRouteApplied.run();
                }
            } finally {
                if (completion != null) {
                    completion.run();
                }
            }
        });
    }

    /** Marks every update queued so far as cancelled. */
    public void cancelPendingAudioRouteUpdates() {
        cancelledThrough.set(updateSequence.get());
    }

    public String getAudioRouteKey() {
        return audioRoute + "_" + audioMode;
    }

    /** [route, mode], e.g. ["bluetooth", "communication"]. */
    public String[] getAudioRouteFields() {
        return new String[]{audioRoute, audioMode};
    }

    private void onRouteEvent(AudioRouteController controller, String reason, int version, boolean failed) {
        runOnRouteThread(() -> {
            if (version != routingVersion || !channelJoined) {
                Timber.tag(TAG).d("Ignore stale route event %s (version %d, current %d)", reason, version, routingVersion);
                return;
            }
            if (failed) {
                failedControllers.add(controller);
            } else {
                failedControllers.remove(controller);
            }
            applyRoute(reason, microphoneEnabled);
        });
    }

    /**
     * Route choice: the first available controller that has not failed; with the microphone on it
     * must also activate. Without one the loudspeaker is used, unless a headset may still appear.
     */
    private void applyRoute(String reason, boolean micEnabled) {
        String previousRoute = audioRoute;
        String previousKey = getAudioRouteKey();
        boolean communication = channelJoined && micEnabled;
        setPlatformMode(communication ? android.media.AudioManager.MODE_IN_COMMUNICATION
                : android.media.AudioManager.MODE_NORMAL);
        audioMode = communication ? MODE_COMMUNICATION : MODE_NORMAL;

        AudioRouteController chosen = null;
        for (AudioRouteController controller : routeControllers) {
            boolean usable = chosen == null && channelJoined && !failedControllers.contains(controller)
                    && controller.isRouteAvailable();
            if (usable && (!communication || controller.activateRoute(routingVersion))) {
                chosen = controller;
            } else {
                controller.deactivateRoute(routingVersion);
            }
        }
        String route;
        if (chosen != null) {
            route = routeName(chosen);
            if (!communication) {
                chosen.deactivateRoute(routingVersion);
                setSpeakerphone(false);
            }
        } else if (communication && shouldWaitBeforeUsingSpeaker()) {
            Timber.tag(TAG).d("Headset may still appear, keep route %s", previousRoute);
            route = previousRoute;
        } else {
            setSpeakerphone(communication);
            AudioRouteController available = channelJoined ? null : firstAvailableController();
            route = available == null ? ROUTE_SPEAKER : routeName(available);
        }
        audioRoute = route;
        Timber.tag(TAG).i("[Route] %s: %s -> %s", reason, previousKey, getAudioRouteKey());
        HeadsetRouteChangedListener listener = headsetRouteChangedListener;
        if (listener != null && !route.equals(previousRoute)) {
            ThreadUtil.runOnNetworkThread(() -> listener.onHeadsetRouteChanged(previousKey));
        }
    }

    private boolean shouldWaitBeforeUsingSpeaker() {
        for (AudioRouteController controller : routeControllers) {
            if (controller.shouldWaitBeforeUsingSpeaker()) {
                return true;
            }
        }
        return false;
    }

    private AudioRouteController firstAvailableController() {
        for (AudioRouteController controller : routeControllers) {
            if (controller.isRouteAvailable()) {
                return controller;
            }
        }
        return null;
    }

    private String routeName(AudioRouteController controller) {
        return controller == bluetoothController ? ROUTE_BLUETOOTH
                : controller == wiredController ? ROUTE_WIRED : ROUTE_SPEAKER;
    }

    private void setPlatformMode(int mode) {
        try {
            if (systemAudioManager.getMode() != mode) {
                systemAudioManager.setMode(mode);
            }
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to set audio mode %d", mode);
        }
    }

    private void setSpeakerphone(boolean on) {
        try {
            if (systemAudioManager.isSpeakerphoneOn() != on) {
                systemAudioManager.setSpeakerphoneOn(on);
            }
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to set speakerphone %s", on);
        }
    }

    private void runOnRouteThread(Runnable task) {
        if (Looper.myLooper() == handler.getLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }
}
