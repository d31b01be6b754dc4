/*
 * Exports the most recent seconds of recorded audio as an Ogg Opus file. init asks the native
 * audio device module to keep a ring buffer of PCM. getLastRecordedFile copies that buffer into a
 * byte array, drops it if it is empty or all zero bytes, and names a timestamped file. It then
 * encodes the PCM frame by frame on the network thread and writes each packet to the file. Every
 * result, success or failure, goes to the ExportCallback. shutdown sets a one-way released flag
 * that makes later init and export calls do nothing.
 */
package com.ixtefen.android.vodka.engine;

import android.content.Context;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.opus.ExportCallback;
import com.ixtefen.android.vodka.opus.JoggOggOpusWriter;
import com.ixtefen.android.vodka.utils.ThreadUtil;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.BuiltinAudioOpusEncoder;
import org.webrtc.audio.JavaAudioDeviceModule;

import timber.log.Timber;

/**
 * 音频流处理器 - 基于循环环形缓冲区
 */
public class AudioStreamProcessor {
    private static final String TAG = "AudioStreamProcessor";

    private final JavaAudioDeviceModule audioDeviceModule;
    private final Context context;

    // 音频参数
    private final int sampleRate;
    private final int channelCount;
    private final int frameSizeMs;     // 帧长度（毫秒）
    private final int complexity;      // 压缩质量
    private final int bitrate;         // opus 比特率
    /**
     * Computed by integer division by 1000 with a floor of 1: 2500 gives 2 seconds and 500 gives
     * 1, never 0.
     */
    private final int bufferDurationSeconds; // 可导出的音频缓存时长（秒）
    /**
     * Set only by shutdown; release alone leaves it false, so a later init can turn the cache back
     * on.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);

    /**
     * Volatile because export can run on a different thread from init and release.
     */
    private volatile boolean cacheEnabled = false;

    public AudioStreamProcessor(
        Context context,
        JavaAudioDeviceModule audioDeviceModule,
        VodkaNetConfigs config) {

        if (audioDeviceModule == null) {
            throw new IllegalArgumentException("audioDeviceModule is null");
        }
        this.context = context;
        this.audioDeviceModule = audioDeviceModule;

        // 初始化参数
        this.sampleRate = config.getAudioOpusSampleRate();
        this.channelCount = config.getAudioChannelCount();
        this.frameSizeMs = config.getAudioFrameSizeMs();
        this.complexity = config.getAudioOpusComplexity();
        this.bitrate = config.getAudioBitRate();
        this.bufferDurationSeconds = Math.max(1, config.getAudioBufferDuration() / 1000);
    }

    /**
     * 初始化音频缓存组件
     */
    public void init() {
        if (released.get()) return;

        // The native side is told how many seconds to keep before the flag goes up, so exports
        // only run once the cache is active.
        audioDeviceModule.enableReportCacheRecording(bufferDurationSeconds);
        cacheEnabled = true;

        Timber.tag(TAG).d("AudioStreamProcessor init: native ring buffer enabled for %d s", bufferDurationSeconds);
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * Each early exit and the outer catch report false with a null file, so the caller gets an
     * answer even when nothing is exported. Encoding itself finishes later on another thread.
     */
    public void getLastRecordedFile(ExportCallback callback) {
        try {
            if (released.get() || !cacheEnabled) {
                if (callback != null) {
                    callback.onExportComplete(false, null);
                }
                return;
            }

            int pcmBytes = audioDeviceModule.getCachedPcmSize();
            if (pcmBytes <= 0) {
                if (callback != null) {
                    callback.onExportComplete(false, null);
                }
                return;
            }

            // Sized from the native size query; the native export may fill less than that, so
            // exported is the count used from here on.
            ByteBuffer direct = ByteBuffer.allocateDirect(pcmBytes);
            int exported = audioDeviceModule.exportCachedPcm(direct);
            if (exported <= 0) {
                if (callback != null) {
                    callback.onExportComplete(false, null);
                }
                return;
            }

            // position and limit are called through Buffer so they bind to the Buffer methods, not
            // to the ByteBuffer overrides that later Java versions added; this lets the code run
            // on older runtimes. The window is then reset to exactly the exported bytes before
            // they are copied.
            byte[] exportData = new byte[exported];
            ((Buffer) direct).position(0);
            ((Buffer) direct).limit(exported);
            direct.get(exportData);
            // A cache that exists but holds only silence produces no file.
            if (isAllZeroPcm(exportData)) {
                Timber.tag(TAG).i("Skip audio export because cached PCM is empty.");
                if (callback != null) {
                    callback.onExportComplete(false, null);
                }
                return;
            }

            // Second-level timestamp in the default locale; two exports in the same second get the
            // same file name.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            File dir = getOrCreateRecordDir();
            if (dir == null) {
                if (callback != null) {
                    callback.onExportComplete(false, null);
                }
                return;
            }

            File outputFile = new File(dir, "memory_export_" + timestamp + ".ogg");
            startAudioProcessingTaskWithEasyOpus(exportData, outputFile, callback);
        } catch (Exception e) {
            Timber.tag(TAG).w(e, "getLastRecordedFile failed");
            if (callback != null) {
                callback.onExportComplete(false, null);
            }
        }
    }

    /**
     * 释放音频缓存资源
     */
    public void release() {
        Timber.tag(TAG).d("release()");
        // Cleared before the native call, so new exports stop at once even if disabling throws.
        cacheEnabled = false;
        try {
            audioDeviceModule.disableReportCacheRecording();
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to disable native report cache");
        }
    }

    /**
     * compareAndSet makes shutdown run release only once, even when called again or from several
     * threads.
     */
    public void shutdown() {
        if (!released.compareAndSet(false, true)) return;
        release();
    }

    /**
     * 导出处理
     */
    private void startAudioProcessingTaskWithEasyOpus(byte[] exportData, File outputFile, ExportCallback callback) {
        Timber.tag(TAG).d("startAudioProcessingTaskWithEasyOpus exportData.length=%d outputFile=%s",
            exportData == null ? 0 : exportData.length, outputFile);
        if (exportData == null || exportData.length == 0 || outputFile == null) {
            if (callback != null) {
                callback.onExportComplete(false, null);
            }
            return;
        }
        // The encoder and writer are created on this thread, used there and released there; the
        // callback is also invoked from this thread, not the caller's.
        ThreadUtil.runOnNetworkThread(() -> {
            BuiltinAudioOpusEncoder encoder = null;
            JoggOggOpusWriter writer = null;
            try {
                // 1. 初始化 BuiltinAudioOpusEncoder
                encoder = new BuiltinAudioOpusEncoder(
                    frameSizeMs,
                    -1,
                    sampleRate,
                    channelCount,
                    BuiltinAudioOpusEncoder.MODE_VOIP,
                    complexity,
                    bitrate);

                // 2. 初始化 JoggOggOpusWriter
                writer = new JoggOggOpusWriter(
                    outputFile,
                    channelCount,
                    sampleRate,
                    bufferDurationSeconds
                );

                // 3. 循环分帧编码数据并写入文件
                int samplesPerFrame = frameSizeMs * sampleRate / 1000;
                // Example: 20 ms at 48000 Hz gives 960 samples per frame; with 2 channels of
                // 16-bit PCM that is 3840 bytes per frame.
                int bytesPerFrame = samplesPerFrame * channelCount * 2; // PCM16 每个样本 2 字节

                int position = 0;
                int totalSamplesWritten = 0;

                byte[] frameBuffer = new byte[bytesPerFrame];

                while (position < exportData.length) {
                    // 计算当前帧的实际数据长度
                    int remaining = exportData.length - position;
                    int copyLength = Math.min(bytesPerFrame, remaining);

                    // 从 exportData 中读取帧数据
                    System.arraycopy(exportData, position, frameBuffer, 0, copyLength);
                    position += copyLength;

                    // 如果剩余数据不足一帧，用0填充（静音）
                    if (copyLength < bytesPerFrame) {
                        // frameBuffer is reused across frames, so the tail of a short last frame
                        // must be cleared or old samples from the previous frame would be encoded.
                        Arrays.fill(frameBuffer, copyLength, bytesPerFrame, (byte) 0);
                    }

                    // The count grows by a full frame even for a padded last frame or a frame the
                    // encoder drops, so it tracks input frames rather than bytes exported.
                    totalSamplesWritten += samplesPerFrame;

                    // 编码帧
                    byte[] encoded = encoder.encode(frameBuffer);

                    // A null result writes no packet. isLast marks the packet of the frame that
                    // consumed the final input bytes.
                    if (encoded != null) {
                        // 写入编码后的数据
                        boolean isLast = position >= exportData.length;
                        writer.writePacket(encoded, totalSamplesWritten, isLast);
                    }
                }

                writer.close();

                if (callback != null) callback.onExportComplete(true, outputFile);
            } catch (Exception | UnsatisfiedLinkError e) {
                // UnsatisfiedLinkError is caught as well, because the encoder is native code. A
                // partly written file is closed, and the failure is reported without its path.
                Timber.tag(TAG).w(e, "Failed to export processed audio");
                try {
                    if (writer != null) writer.close();
                } catch (Exception ignored) {
                }
                if (callback != null) callback.onExportComplete(false, null);
            } finally {
                // Runs on both the success and the failure path so the native encoder is always
                // freed.
                if (encoder != null) {
                    try {
                        encoder.dispose();
                    } catch (RuntimeException | UnsatisfiedLinkError e) {
                        Timber.tag(TAG).w(e, "Failed to dispose opus encoder");
                    }
                }
            }
        });
    }

    private File getOrCreateRecordDir() {
        // Falls back to internal storage when external app storage is unavailable; the directory
        // is returned even if mkdirs fails.
        File baseDir = context.getExternalFilesDir(null);
        if (baseDir == null) {
            baseDir = context.getFilesDir();
        }
        if (baseDir == null) {
            Timber.tag(TAG).w("Cannot create audio export directory because base dir is null");
            return null;
        }
        File recordDir = new File(baseDir, "audio_records");
        if (!recordDir.exists()) {
            boolean created = recordDir.mkdirs();
            if (!created) {
                Timber.tag(TAG).w("Failed to create directory: %s", recordDir.getAbsolutePath());
            }
        }
        return recordDir;
    }

    /**
     * Empty or null data counts as silent, the same as all zero bytes.
     */
    private boolean isAllZeroPcm(byte[] data) {
        if (data == null || data.length == 0) return true;
        for (byte b : data) {
            if (b != 0) return false;
        }
        return true;
    }
}
