/*
 * Defines the contract for one kind of audio output route. The route adds its broadcast actions to
 * a shared IntentFilter, handles the matching intents, monitors, activates and releases itself,
 * and checks audio devices against its type. It reports back through Callback. Every call and
 * callback carries a routingVersion integer.
 */
package com.ixtefen.android.vodka.audio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;

/**
 * 单类型音频路由接口。
 * <p>
 * 每个输出类型由一个控制器完成自己的设备匹配、配置、就绪判断和释放。
 */
public interface AudioRouteController {
    interface Callback {
        void onRouteReady(AudioRouteController controller, String reason, int routingVersion);

        void onRouteLost(AudioRouteController controller, String reason, int routingVersion);

        void onRouteStatusChanged(AudioRouteController controller, String reason, int routingVersion);

        void onRouteSetupFailed(AudioRouteController controller, int routingVersion);
    }

    void addRouteChangeActionsTo(IntentFilter filter);

    /**
     * Returns whether the intent's action was one this route consumed. A dispatcher can use the
     * result to tell handled intents from foreign ones.
     */
    boolean handleRouteChangeIntent(Context context, Intent intent, int routingVersion);

    void startRouteMonitoring(int routingVersion);

    void stopRouteMonitoring();

    void restoreIdleRoute();

    boolean isRouteAvailable();

    boolean isRouteActiveOrPending();

    boolean shouldWaitBeforeUsingSpeaker();

    boolean activateRoute(int routingVersion);

    void deactivateRoute(int routingVersion);

    boolean matchesAnyAudioDevice(AudioDeviceInfo[] deviceInfos);
}
