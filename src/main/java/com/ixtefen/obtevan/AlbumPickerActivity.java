/*
 * Launches the system content picker for an image or a video. It then copies the chosen item into
 * the app cache on a background thread and reports the copied file's absolute path to a Unity game
 * object through UnitySendMessage. The intent extras name the media type and the Unity receiver.
 * onCreate starts the picker, onActivityResult starts the copy, and finishWithResult sends the
 * message and closes the activity. An empty string is sent on cancellation, when the picker cannot
 * start, or when the copy fails.
 */
package com.ixtefen.obtevan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AlbumPickerActivity extends Activity {
    public static final String EXTRA_PICK_TYPE = "pick_type";
    public static final String EXTRA_GAME_OBJECT = "game_object";
    public static final String EXTRA_CALLBACK = "callback";

    /**
     * onActivityResult checks this request code and treats any other result as a failure.
     */
    private static final int REQUEST_PICK = 0x9001;
    private static final String CACHE_PREFIX = "album_pick_";

    private String pickType;
    private String gameObject;
    private String callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        pickType = intent.getStringExtra(EXTRA_PICK_TYPE);
        gameObject = intent.getStringExtra(EXTRA_GAME_OBJECT);
        callback = intent.getStringExtra(EXTRA_CALLBACK);

        // On recreation the picker from the first launch is still pending, so launching it again
        // here would open a second picker.
        if (savedInstanceState != null) return;

        try {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            // Only the exact string "video" picks videos; null or any other value falls back to
            // images.
            pick.setType("video".equals(pickType) ? "video/*" : "image/*");
            startActivityForResult(pick, REQUEST_PICK);
        } catch (RuntimeException e) {
            // If no app can handle the request, an empty result is reported so the activity does
            // not stay open with nothing to show.
            finishWithResult("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null || data.getData() == null) {
            finishWithResult("");
            return;
        }

        final Uri uri = data.getData();
        // The copy is blocking I/O that can take a long time for large videos, so it runs off the
        // UI thread and posts the outcome back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String path = copyToCache(uri);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishWithResult(path == null ? "" : path);
                    }
                });
            }
        }, "album-pick-copy").start();
    }

    private String copyToCache(Uri uri) {
        // Earlier picks are deleted first, so copied files do not pile up across picks.
        cleanupOldPicks();
        InputStream in = null;
        OutputStream out = null;
        try {
            String extension = "video".equals(pickType) ? ".mp4" : ".png";
            // The millisecond timestamp keeps names distinct between picks, e.g.
            // album_pick_<millis>.png.
            File out_file = new File(getCacheDir(), CACHE_PREFIX + System.currentTimeMillis() + extension);
            in = getContentResolver().openInputStream(uri);
            // openInputStream can return null, which is reported as a failed copy.
            if (in == null) return null;
            out = new FileOutputStream(out_file);
            byte[] buf = new byte[8192];
            int count;
            while ((count = in.read(buf)) != -1) {
                out.write(buf, 0, count);
            }
            out.flush();
            return out_file.getAbsolutePath();
        } catch (Exception e) {
            // Any exception yields null, which the caller turns into an empty result.
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private void cleanupOldPicks() {
        try {
            File cacheDir = getCacheDir();
            File[] files = cacheDir == null ? null : cacheDir.listFiles();
            if (files == null) return;
            for (File file : files) {
                if (file.isFile() && file.getName().startsWith(CACHE_PREFIX)) {
                    file.delete();
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private void finishWithResult(String result) {
        // Without both a game object and a method name there is no receiver, so the message is
        // skipped but the activity still finishes.
        if (!TextUtils.isEmpty(gameObject) && !TextUtils.isEmpty(callback)) {
            UnityPlayer.UnitySendMessage(gameObject, callback, result == null ? "" : result);
        }
        finish();
    }
}
