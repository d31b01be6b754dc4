/*
 * Decides whether the microphone can be used by checking three things in order. The device must
 * report a microphone, RECORD_AUDIO must be granted, and a trial MediaRecorder on the mic must
 * prepare successfully. The cheap checks run first and return early with a debug log.
 */
package com.ixtefen.android.vodka.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;

import androidx.core.content.ContextCompat;

import java.io.IOException;

import timber.log.Timber;

public class MicrophoneChecker {
    private static final String TAG = "MicrophoneStatusChecker";

    public static boolean hasMicrophone(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    public static boolean hasRecordAudioPermission(Context context) {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when prepare succeeds. The finally block still releases the recorder after
     * that return, and a failed release is only logged and does not change the result.
     */
    public static boolean isMicrophoneAvailable(Context context) {
        if (!hasMicrophone(context)) {
            Timber.tag(TAG).d("Device has no microphone");
            return false;
        }

        if (!hasRecordAudioPermission(context)) {
            Timber.tag(TAG).d("No RECORD_AUDIO permission");
            return false;
        }

        MediaRecorder recorder = null;
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // prepare needs an output destination, but start is never called, so nothing is
            // written to it.
            recorder.setOutputFile("/dev/null");

            recorder.prepare();
            return true;
        } catch (IOException e) {
            Timber.tag(TAG).e(e);
        } catch (Exception e) {
            Timber.tag(TAG).e(e);
        } finally {
            if (recorder != null)
                try {
                    recorder.release();
                } catch (Exception e) {
                    Timber.tag(TAG).e(e);
                }
        }
        return false;
    }
}
