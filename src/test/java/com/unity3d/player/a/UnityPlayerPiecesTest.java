/*
 * Runs two Robolectric checks on the classes a and b, each with a hand-made collaborator. An
 * anonymous UnityPlayer records every event passed to injectEvent, and an AudioVolumeHandler
 * records every volume it is given. Both write into the shared passed list that the assertions
 * compare.
 */
package com.unity3d.player.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import com.unity3d.player.AudioVolumeHandler;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerPiecesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> passed = new ArrayList<>();

    @Test
    public void viewFitsRatioOnlyInAtMostBoundsAndForwardsInputWhileRatioSet() {
        a view = new a(context, new UnityPlayer() {
            @Override
            public boolean injectEvent(InputEvent event) {
                passed.add(event);
                return true;
            }
        });
        // Worked numbers with 1.5: at most 1080 by 2000 gives 1080 wide and 1080 / 1.5 = 720 high.
        // At most 2000 by 1000 gives 1000 high, so 1000 × 1.5 = 1500 wide. With EXACTLY specs the
        // expected height is the given 2000, so the ratio is not applied.
        view.a = 1.5f;
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST));
        assertEquals(1080, view.getMeasuredWidth());
        assertEquals(720, view.getMeasuredHeight());
        view.measure(MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(1500, view.getMeasuredWidth());
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY));
        assertEquals(2000, view.getMeasuredHeight());

        // The same event is used three times. passed expects it twice, from the touch dispatch and
        // the generic motion while a is 1.5. Once a is 0, dispatch returns false and adds nothing.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        assertTrue(view.dispatchTouchEvent(touch));
        assertTrue(view.onGenericMotionEvent(touch));
        view.a = 0;
        assertFalse(view.dispatchTouchEvent(touch));
        assertEquals(List.of(touch, touch), passed);
    }

    @Test
    public void observerReportsOnlyRealMusicVolumeChanges() {
        AudioManager audio = context.getSystemService(AudioManager.class);
        ContentResolver resolver = context.getContentResolver();
        // The music volume is set to 3 before the observer exists. The loop then sets 3, 7, 7 and
        // 2, and only the values that differ from the last one, 7 and 2, are expected in passed.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        resolver.registerContentObserver(Settings.System.CONTENT_URI, true,
                new b(new Handler(Looper.getMainLooper()), audio, new AudioVolumeHandler() {
                    @Override
                    public void onAudioVolumeChanged(int volume) {
                        passed.add(volume);
                    }
                }));
        for (int volume : new int[]{3, 7, 7, 2}) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            // The observer is registered on Settings.System.CONTENT_URI with descendants, so a
            // change to this child URI reaches it. Idling the main looper then runs it on its
            // Handler.
            resolver.notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(7, 2), passed);
    }
}
