/*
 * Holds PCM dump settings, turns them into WebRTC media constraints, and manages uploading,
 * listing and deleting the `.pcm` files in the dump directory. enable must run first: until then
 * configs is null, so isPcmDumpEnable returns false, addMediaConstraints adds nothing, and the
 * upload call only reports failure. Uploads are tracked as one session at a time. A request made
 * while a session is running joins its callback to that session instead of starting another.
 * Session state is read and changed under the instance lock, and the notify helpers copy the
 * callback list under that lock before calling listeners.
 */
package com.ixtefen.android.vodka.engine;

import com.ixtefen.android.vodka.PcmDumpUploadCallback;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.utils.FileUtils;
import com.ixtefen.android.vodka.utils.LogSanitizer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.MediaConstraints;

import timber.log.Timber;

public class PcmDumpWrapper {
    private static final String TAG = PcmDumpWrapper.class.getName();

    /**
     * Null until enable, and isPcmDumpEnable treats null as disabled.
     */
    private VodkaNetConfigs configs;
    private String pcmDumpDir;
    /**
     * The upload in flight, or null. It is cleared when that session completes, or when cancel
     * finds nothing left to cancel.
     */
    private PcmDumpUploadSession pcmDumpUploadSession;

    /**
     * 初始化 PCM dump 配置。
     */
    public void enable(VodkaNetConfigs configs, String pcmDumpDir) {
        this.configs = configs;
        this.pcmDumpDir = pcmDumpDir;
    }

    /**
     * 把 PCM dump 的 mandatory constraints 写入轨道。
     */
    public void addMediaConstraints(MediaConstraints constraints) {
        // When dump is disabled in config, the constraints get no dump keys at all.
        if (constraints == null || !isPcmDumpEnable()) {
            return;
        }

        boolean pcmDumpEnabled = false;
        boolean hasPcmDumpDir = pcmDumpDir != null && !pcmDumpDir.isEmpty();
        if (hasPcmDumpDir) {
            try {
                File dir = new File(pcmDumpDir);
                // A directory that neither exists nor can be created leaves the flag false. A
                // RuntimeException thrown by File, such as a SecurityException, is logged and also
                // leaves it false.
                pcmDumpEnabled = dir.exists() || dir.mkdirs();
                if (!pcmDumpEnabled) {
                    Timber.tag(TAG).d("Local audio track create pcm dump fail");
                }
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "Local audio track create pcm dump fail");
            }
        } else {
            Timber.tag(TAG).w( "Local audio track pcm dump disabled because dump dir is empty");
        }

        // The enable key is written even when it is false, so native code sees an explicit off.
        // The path key is added only when the directory is usable. Example: configs enabled with
        // an empty pcmDumpDir gives AudioPcmDumpEnable=false and no path.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("AudioPcmDumpEnable", String.valueOf(pcmDumpEnabled)));
        if (pcmDumpEnabled) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("AudioPcmDumpPath", pcmDumpDir));
        }
    }

    /**
     * 上传当前 PCM dump 目录中的全部 `.pcm` 候选文件。
     */
    public boolean uploadPcmDumpFiles(String uploadToken, String baseUrl, String fileName) {
        // Passes a null callback, so status notifications are skipped and only the returned
        // boolean reports whether the upload began.
        return uploadPcmDumpFiles(uploadToken, baseUrl, fileName, null);
    }

    /**
     * 上传当前 PCM dump 目录中的全部 `.pcm` 候选文件，并回调上传生命周期状态。
     */
    public synchronized boolean uploadPcmDumpFiles(
            String uploadToken,
            String baseUrl,
            String fileName,
            PcmDumpUploadCallback callback
    ) {
        if (!isPcmDumpEnable()) {
            notifyUploadStatus(callback, PcmDumpUploadCallback.Status.FAILED, "PCM dump is disabled");
            return false;
        }
        // 上传进行中时，把新的回调合并到同一个上传 session 上。
        if (hasActiveUploadSession()) {
            addUploadCallback(pcmDumpUploadSession, callback);
            notifyUploadStatus(callback, PcmDumpUploadCallback.Status.STARTED, "PCM dump upload is already in progress");
            // Returns true because the running upload serves this request. The callback gets
            // STARTED now and the final status when that session completes.
            return true;
        }

        // Files are listed at call time, so .pcm files written later are not part of this upload.
        File[] files = listPcmDumpFiles();
        if (files.length == 0) {
            notifyUploadStatus(callback, PcmDumpUploadCallback.Status.FAILED, "No PCM dump files found");
            return false;
        }

        // The zip path is placed inside the dump directory and named after fileName. Example: dir
        // /a/dump and name x give /a/dump/x.zip.
        File zip = new File(String.format("%s/%s.zip", pcmDumpDir, fileName));
        PcmDumpUploadSession session = new PcmDumpUploadSession();
        addUploadCallback(session, callback);
        // The session is published before the upload starts. Concurrent calls wait on this lock,
        // then see the session as active and join it.
        pcmDumpUploadSession = session;
        // This runs inside the synchronized method, so listeners receiving STARTED are called
        // while the instance lock is held.
        notifyUploadSession(session, PcmDumpUploadCallback.Status.STARTED, "PCM dump upload started: " + zip.getName());
        // session.task is assigned only after Uploader returns. The completion callbacks refer to
        // session directly, so they still work if they fire before this assignment.
        session.task = Uploader.uploadPcmDumpFiles(
                uploadToken,
                baseUrl,
                List.of(files),
                zip,
                new Uploader.UploadCallback() {
                    @Override
                    public void onSuccess(String response) {
                        Timber.d("PcmDumpFiles Upload %s response: %s", zip.getName(), LogSanitizer.redactSensitiveLog(response));
                        // completeUploadSession acts only once per session, so a second success or
                        // failure report for the same session is dropped.
                        completeUploadSession(session, PcmDumpUploadCallback.Status.SUCCESS, response);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        Timber.w("PcmDumpFiles Upload %s failed: %s", zip.getName(), LogSanitizer.redactSensitiveLog(errorMessage));
                        completeUploadSession(session, PcmDumpUploadCallback.Status.FAILED, errorMessage);
                    }
                }
        );
        // true means the upload was handed to Uploader, not that it succeeded. The outcome arrives
        // through the callbacks.
        return true;
    }

    /**
     * 取消当前尚未完成的 PCM dump 上传任务。
     */
    public synchronized boolean cancelPcmDumpUploadFiles() {
        // Cancels only an active session whose task exists and is not done. The session is not
        // cleared here, so it stays active until completeUploadSession runs for it.
        if (hasActiveUploadSession() && pcmDumpUploadSession.task != null && !pcmDumpUploadSession.task.isDone()) {
            return pcmDumpUploadSession.task.cancel();
        }
        // Otherwise any leftover reference is dropped and false is returned.
        pcmDumpUploadSession = null;
        return false;
    }

    private synchronized boolean hasActiveUploadSession() {
        return pcmDumpUploadSession != null && !pcmDumpUploadSession.completed;
    }

    private synchronized void addUploadCallback(PcmDumpUploadSession session, PcmDumpUploadCallback callback) {
        // Null callbacks and duplicates, compared by equals, are ignored, so a listener registered
        // twice is notified once.
        if (session == null || callback == null || session.callbacks.contains(callback)) {
            return;
        }
        session.callbacks.add(callback);
    }

    private void completeUploadSession(
            PcmDumpUploadSession session,
            PcmDumpUploadCallback.Status status,
            String message
    ) {
        List<PcmDumpUploadCallback> callbacks;
        // Setting completed and taking the snapshot under the lock makes completion happen only
        // once. Listeners are then called after the lock is released.
        synchronized (this) {
            if (session == null || session.completed) {
                return;
            }
            session.completed = true;
            callbacks = new ArrayList<>(session.callbacks);
            // The field is cleared only if it still points at this session, so a newer session is
            // never discarded.
            if (pcmDumpUploadSession == session) {
                pcmDumpUploadSession = null;
            }
        }
        notifyUploadStatus(callbacks, status, message);
    }

    private void notifyUploadSession(PcmDumpUploadSession session, PcmDumpUploadCallback.Status status, String message) {
        List<PcmDumpUploadCallback> callbacks;
        synchronized (this) {
            // A completed session receives no further notifications through this path.
            if (session == null || session.completed) {
                return;
            }
            callbacks = new ArrayList<>(session.callbacks);
        }
        notifyUploadStatus(callbacks, status, message);
    }

    private void notifyUploadStatus(List<PcmDumpUploadCallback> callbacks, PcmDumpUploadCallback.Status status, String message) {
        if (callbacks == null) {
            return;
        }
        for (PcmDumpUploadCallback callback : callbacks) {
            notifyUploadStatus(callback, status, message);
        }
    }

    /**
     * Single-listener form. A null callback is skipped, so callers can pass the optional callback
     * directly.
     */
    private void notifyUploadStatus(PcmDumpUploadCallback callback, PcmDumpUploadCallback.Status status, String message) {
        if (callback == null) {
            return;
        }
        callback.onStatus(status, message);
    }

    /**
     * 在 PCM dump 启用时清理 dump 文件。
     */
    public void cleanPcmDumpFiles() {
        // Deletion is gated by config here, while deletePcmDumpFiles itself deletes without
        // checking config.
        if (!isPcmDumpEnable()) {
            return;
        }

        deletePcmDumpFiles();
    }

    /**
     * 判断当前目录里是否存在 PCM 候选文件。
     */
    public boolean isPcmDumpFilesExist() {
        // Reads the directory directly, whether or not dump is enabled.
        File[] files = listPcmDumpFiles();
        return files.length > 0;
    }

    /**
     * 删除当前 PCM dump 目录。
     */
    public boolean deletePcmDumpFiles() {
        // Removes the whole directory, not only the .pcm files, so a zip left there goes too.
        // Returns true when the directory is already absent, and false when the path is empty or
        // deletion throws.
        boolean result = false;
        if (pcmDumpDir == null || pcmDumpDir.isEmpty()) {
            Timber.tag(TAG).w( "deletePcmDumpFiles skipped because pcmDumpDir is empty");
        } else {
            File dir = new File(pcmDumpDir);
            try {
                if (dir.exists()) {
                    result = FileUtils.deleteRecursively(dir);
                    Timber.tag(TAG).d("deletePcmDumpFiles %s result=%s", pcmDumpDir, result);
                } else {
                    result = true;
                }
            } catch (Exception e) {
                Timber.tag(TAG).w(e, "deletePcmDumpFiles %s err", pcmDumpDir);
            }
        }
        return result;
    }

    private File[] listPcmDumpFiles() {
        if (pcmDumpDir == null || pcmDumpDir.isEmpty()) {
            return new File[0];
        }

        File dir = new File(pcmDumpDir);
        if (!dir.exists() || !dir.isDirectory()) {
            return new File[0];
        }

        // Counts only regular files directly in the directory whose names end in .pcm, so
        // subdirectories and the zip are skipped. listFiles can return null on an I/O error, which
        // becomes an empty array.
        File[] files = dir.listFiles(file -> file != null && file.isFile() && file.getName().endsWith(".pcm"));
        return files == null ? new File[0] : files;
    }

    /**
     * 判断当前配置是否启用了 PCM dump。
     */
    public boolean isPcmDumpEnable() {
        return configs != null && configs.isAudioPcmDumpEnable();
    }

    /**
     * Per-upload state. completed and callbacks are guarded by the outer instance's lock.
     */
    private static class PcmDumpUploadSession {
        private Uploader.UploadTask task;
        private boolean completed;
        private final List<PcmDumpUploadCallback> callbacks = new ArrayList<>();
    }
}
