/*
 * Uploads audio files to a server as OkHttp multipart POSTs with a bearer token, doing the work on
 * the network thread through ThreadUtil.runOnNetworkThread. uploadReported sends one existing file
 * under the name openId plus ".opus". uploadPcmDumpFiles first packs the given files into a zip
 * with zipFiles, then posts that zip and returns an UploadTask the caller can cancel. Cancellation
 * is checked between steps by throwIfUploadCancelled, and it reaches an in-flight request through
 * the Call stored in the task. Results reach UploadCallback either as the response body or as a
 * short error string.
 */
package com.ixtefen.android.vodka.engine;

import com.ixtefen.android.vodka.network.HttpWrapper;
import com.ixtefen.android.vodka.utils.LogSanitizer;
import com.ixtefen.android.vodka.utils.ThreadUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import timber.log.Timber;

public class Uploader {

    private static final String REPORTED_UPLOAD_PATH = "/ReportedUpload";
    private static final String PCM_DUMP_UPLOAD_PATH = "/PcmDumpUpload";
    private static final MediaType MEDIA_TYPE_OCTET = MediaType.parse("application/octet-stream");

    /**
     * Returns at once, and the validation, request and callback all run on the network thread. A
     * missing file, a non-2xx status or a thrown exception each end in onFailure. On success the
     * callback gets the body text, or an empty string when there is no body.
     */
    public static void uploadReported(final String uploadToken, final String baseUrl, String openId, final File file, final UploadCallback callback) {
        ThreadUtil.runOnNetworkThread(() -> {
            try {
                File latestOpus = file;
                Timber.d("Latest .opus file: %s", latestOpus != null ? latestOpus.getAbsolutePath() : "null");
                if (latestOpus == null || !latestOpus.exists() || !latestOpus.isFile()) {
                    notifyUploadFailure(callback, "no .opus file found");
                    return;
                }

                RequestBody fileBody = RequestBody.create(latestOpus, MEDIA_TYPE_OCTET);
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", openId + ".opus", fileBody)
                        .build();

                Request request = new Request.Builder()
                        .url(baseUrl + REPORTED_UPLOAD_PATH)
                        .header("Authorization", "bearer " + uploadToken)
                        .post(requestBody)
                        .build();

                // try-with-resources closes the response on every path, including the early return
                // after onSuccess.
                try (Response response = HttpWrapper.execute(request)) {
                    if (response.isSuccessful()) {
                        String body = response.body() != null ? response.body().string() : "";
                        if (callback != null) {
                            callback.onSuccess(body);
                        }
                        return;
                    }
                    notifyUploadFailure(callback, "HTTP " + response.code());
                }
            } catch (Exception e) {
                // Only the log line is redacted; the callback still receives the raw exception
                // message.
                Timber.e("File upload failed: %s", redactedExceptionMessage(e));
                notifyUploadFailure(callback, e.getMessage() != null ? e.getMessage() : "file upload failed");
            }
        });
    }

    /**
     * The task is returned before any work starts, so the caller may cancel it at once. A cancel
     * before zipping, during zipping or during the request ends in onFailure with "PCM dump upload
     * cancelled". The archive written at zipFile stays on disk afterwards.
     */
    public static UploadTask uploadPcmDumpFiles(final String uploadToken, final String baseUrl, List<File> pcmDumpFiles, File zipFile, final UploadCallback callback) {
        UploadTask task = new UploadTask();
        ThreadUtil.runOnNetworkThread(() -> {
            String responseBody = null;
            String errorMessage = null;
            try {
                if (zipFile == null) {
                    errorMessage = "no zipFile found";
                } else if (pcmDumpFiles == null || pcmDumpFiles.isEmpty()) {
                    errorMessage = "no pcmDumpFiles found";
                } else {
                    throwIfUploadCancelled(task);
                    zipFiles(pcmDumpFiles, zipFile, task);
                    throwIfUploadCancelled(task);

                    RequestBody fileBody = RequestBody.create(zipFile, MEDIA_TYPE_OCTET);
                    MultipartBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", zipFile.getName(), fileBody)
                            .build();

                    Request request = new Request.Builder()
                            .url(baseUrl + PCM_DUMP_UPLOAD_PATH)
                            .header("Authorization", "bearer " + uploadToken)
                            .post(requestBody)
                            .build();

                    // The Call is created directly instead of through HttpWrapper.execute so that
                    // it can be stored in the task and cancelled from another thread.
                    Call call = HttpWrapper.getClient().newCall(request);
                    task.setCall(call);

                    try (Response response = call.execute()) {
                        // A cancel that arrives after the response still discards a successful
                        // result.
                        throwIfUploadCancelled(task);
                        if (response.isSuccessful()) {
                            responseBody = response.body() != null ? response.body().string() : "";
                        } else {
                            errorMessage = "HTTP " + response.code();
                        }
                    }
                }
            } catch (Exception e) {
                errorMessage = uploadErrorMessage(task, e);
            } finally {
                // Runs before the callback, so isDone() already returns true inside onSuccess or
                // onFailure.
                task.markDone();
            }

            // A non-null responseBody marks success; when a callback is given, exactly one of its
            // two methods fires.
            if (callback != null) {
                if (responseBody != null) {
                    callback.onSuccess(responseBody);
                    return;
                }
                callback.onFailure(errorMessage != null ? errorMessage : "PCM dump upload failed");
            }
        });
        return task;
    }

    /**
     * Cancelling a Call makes execute throw an IOException with OkHttp's own message, so the
     * cancelled flag is checked first to report one uniform cancellation text.
     */
    private static String uploadErrorMessage(UploadTask task, Exception e) {
        if (task != null && task.isCancelled()) {
            return "PCM dump upload cancelled";
        }
        return e.getMessage() != null ? e.getMessage() : "PCM dump upload failed";
    }

    private static void notifyUploadFailure(UploadCallback callback, String message) {
        if (callback != null) {
            callback.onFailure(message);
        }
    }

    /**
     * Also stops on thread interruption; with a null task, as from the public zipFiles, only
     * interruption counts. Throwing IOException lets it pass through the zip code's declared
     * exceptions.
     */
    private static void throwIfUploadCancelled(UploadTask task) throws IOException {
        if ((task != null && task.isCancelled()) || Thread.currentThread().isInterrupted()) {
            throw new IOException("PCM dump upload cancelled");
        }
    }

    /**
     * For example, an IOException with message m is logged as "IOException: " plus the redacted m;
     * with no message, only the class name is logged.
     */
    private static String redactedExceptionMessage(Exception e) {
        String message = e.getMessage();
        if (message == null) {
            return e.getClass().getSimpleName();
        }
        return e.getClass().getSimpleName() + ": " + LogSanitizer.redactSensitiveLog(message);
    }

    private static File findLatestPcm(File dir) {
        if (dir == null || !dir.exists()) {
            return null;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        File latest = null;
        for (File file : files) {
            if (file.isDirectory()) {
                file = findLatestPcm(file);
                if (file == null) {
                    continue;
                }
                if (latest == null || file.lastModified() > latest.lastModified()) {
                    latest = file;
                }
                continue;
            }

            if (!file.isFile() || !file.getName().toLowerCase().endsWith(".pcm")) {
                continue;
            }
            if (latest == null || file.lastModified() > latest.lastModified()) {
                latest = file;
            }
        }
        return latest;
    }

    /**
     * This entry point passes no task, so only thread interruption can stop it.
     */
    public static void zipFiles(List<File> files, File zipFile) throws IOException {
        zipFiles(files, zipFile, null);
    }

    private static void zipFiles(List<File> files, File zipFile, UploadTask task) throws IOException {
        // Any existing archive is replaced, not appended to.
        if (zipFile.exists()) {
            zipFile.delete();
        }
        byte[] buffer = new byte[8192];
        try (ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            zipOut.setLevel(Deflater.BEST_COMPRESSION); // 压缩级别
            // Entries are flat and named by file name only; two inputs with the same name make
            // putNextEntry throw ZipException, which aborts the archive.
            for (File file : files) {
                throwIfUploadCancelled(task);
                // Null, missing and non-regular entries are skipped without error.
                if (file == null || !file.exists() || !file.isFile()) {
                    continue;
                }
                String entryName = file.getName();
                zipOut.putNextEntry(new ZipEntry(entryName));
                // An empty or all-zero file still gets an entry, but one with no data, so its
                // length in the archive is zero.
                if (isEmptyOrAllZero(file, buffer)) {
                    Timber.d("PcmDumpFiles store empty entry for all-zero file: %s", file.getName());
                } else {
                    try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
                        int read;
                        // Cancellation is checked after each buffer read of up to 8192 bytes, so
                        // large files stop promptly.
                        while ((read = input.read(buffer)) > 0) {
                            throwIfUploadCancelled(task);
                            zipOut.write(buffer, 0, read);
                        }
                    }
                }
                zipOut.closeEntry();
            }
        }
    }

    /**
     * Reads into the caller's buffer and stops at the first non-zero byte; a zero-length file
     * returns true without being opened. Example: 10,000 zero bytes followed by a 1 are read as
     * 8192 and then 1809 bytes, and the method returns false at index 1808 of the second chunk.
     */
    private static boolean isEmptyOrAllZero(File file, byte[] buffer) throws IOException {
        if (file.length() == 0) {
            return true;
        }
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
            int read;
            while ((read = input.read(buffer)) > 0) {
                for (int i = 0; i < read; i++) {
                    if (buffer[i] != 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Both methods are invoked on the network thread, not on the caller's thread.
     */
    public interface UploadCallback {
        void onSuccess(String body);

        void onFailure(String message);
    }

    /**
     * Shared between the caller and the network thread: cancelled and done are atomic flags and
     * call is volatile, so cancel() may run from any thread.
     */
    public static class UploadTask {
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private final AtomicBoolean done = new AtomicBoolean(false);
        private volatile Call call;

        /**
         * Checking the flag after storing the call covers a cancel() that ran before the call
         * existed. If both sides see each other, the call is cancelled twice, which an OkHttp Call
         * tolerates.
         */
        private void setCall(Call call) {
            this.call = call;
            if (cancelled.get()) {
                call.cancel();
            }
        }

        private void markDone() {
            done.set(true);
            // Once the call is cleared, a later cancel() only sets the flag.
            call = null;
        }

        /**
         * Returns true only for the first cancel, even after the upload is done; later calls
         * return false and do nothing.
         */
        public boolean cancel() {
            if (!cancelled.compareAndSet(false, true)) {
                return false;
            }
            Call currentCall = call;
            if (currentCall != null) {
                currentCall.cancel();
            }
            return true;
        }

        public boolean isCancelled() {
            return cancelled.get();
        }

        public boolean isDone() {
            return done.get();
        }
    }
}
