/*
 * On each content change, rereads the music stream volume and calls the handler only when it
 * differs from the last value seen.
 */
package com.unity3d.player.a;

import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;

import com.unity3d.player.AudioVolumeHandler;

// Reports changes of the music stream volume to the handler.
public final class b extends ContentObserver {
    public final AudioManager b;
    public final int c;
    public final AudioVolumeHandler a;
    /**
     * Last reported volume, seeded in the constructor so a change that leaves the volume the same
     * is never reported.
     */
    public int d;

    public b(Handler handler, AudioManager audioManager, AudioVolumeHandler volumeHandler) {
        super(handler);
        b = audioManager;
        c = AudioManager.STREAM_MUSIC;
        a = volumeHandler;
        d = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public final void onChange(boolean selfChange, Uri uri) {
        if (b != null && a != null) {
            int volume = b.getStreamVolume(c);
            if (volume != d) {
                d = volume;
                a.onAudioVolumeChanged(volume);
            }
        }
    }
}
