/*
 * Stores one delay value, counted in blocks, per audio route key in app-private SharedPreferences
 * so it can be read back later. Values outside 0 to 500 are refused on save and read back as
 * absent; the -1 default for a missing key also reads as absent.
 */
package com.ixtefen.android.vodka.engine;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtefen.android.vodka.audio.AudioManager;

import timber.log.Timber;

public final class Aec3LocalDelayCache {
    private static final String TAG = "Aec3LocalDelayCache";
    private static final String PREFS_NAME = "vodka_aec3_delay_cache";
    private static final String KEY_PREFIX = "delay_";
    private static final int MAX_DELAY_BLOCKS = 500;

    private Aec3LocalDelayCache() {
    }

    /**
     * A null AudioManager maps to a fixed fallback key instead of throwing.
     */
    public static String routeKey(AudioManager audioManager) {
        if (audioManager == null) return "unknown_unknown";
        return audioManager.getAudioRouteKey();
    }

    public static Integer get(Context context, String routeKey) {
        if (context == null || routeKey == null || routeKey.isEmpty()) return null;
        int delayBlocks = prefs(context).getInt(KEY_PREFIX + routeKey, -1);
        if (delayBlocks < 0 || delayBlocks > MAX_DELAY_BLOCKS) return null;
        return delayBlocks;
    }

    public static void save(Context context, String routeKey, int delayBlocks) {
        if (context == null || routeKey == null || routeKey.isEmpty()) return;
        if (delayBlocks < 0 || delayBlocks > MAX_DELAY_BLOCKS) return;
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so saving does not block the caller.
        prefs(context).edit().putInt(KEY_PREFIX + routeKey, delayBlocks).apply();
        Timber.tag(TAG).d("saved %d blocks for route=%s", delayBlocks, routeKey);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
