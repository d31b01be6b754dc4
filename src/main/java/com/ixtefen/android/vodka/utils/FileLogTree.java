package com.ixtefen.android.vodka.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class FileLogTree extends Timber.Tree {

    private static final String DEFAULT_LOG_NAME = "vodka_sdk";
    private static final String LOG_SUFFIX = ".log";
    private static final String BACKUP_LOG_SUFFIX = ".log.1";

    private static final int BYTES_PER_MB = 1024 * 1024;
    private static final int MAX_CONFIG_FILE_MB = Integer.MAX_VALUE / BYTES_PER_MB;
    private static final int DEFAULT_MAX_FILE_BYTES = 20 * BYTES_PER_MB;

    private static final int QUEUE_CAPACITY = 2048;
    private static final String CLOSE_COMMAND = "\u0000VODKA_FILE_LOG_CLOSE\u0000";
    private static final int FLUSH_EVERY_LINES = 20;
    private static final long FLUSH_INTERVAL_MS = 1000L;

    private static final ThreadLocal<SimpleDateFormat> TIMESTAMP_FORMAT =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                }
            };

    private final Context appContext;
    private final BlockingQueue<String> logQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    private final String logTag = "VodkaSDK";
    private final Thread workerThread;

    private volatile int currentLogLevel;
    private volatile int maxFileBytes = DEFAULT_MAX_FILE_BYTES;
    private volatile String logName = DEFAULT_LOG_NAME;

    public FileLogTree(Context context, int logLevel) {
        Context app = context.getApplicationContext();
        this.appContext = app != null ? app : context;
        this.currentLogLevel = logLevel;
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeLoop();
            }
        }, "VodkaFileLog");
        workerThread.setDaemon(true);
        workerThread.start();
    }

    public void setMaxFileMb(int maxFileMb) {
        if (maxFileMb <= 0) {
            InternalLogcatTree.w(logTag, "Invalid max log file MB, fallback to default");
            maxFileBytes = DEFAULT_MAX_FILE_BYTES;
            return;
        }

        if (maxFileMb > MAX_CONFIG_FILE_MB) {
            InternalLogcatTree.w(logTag, "Max log file MB is too large, clamp to supported max");
            maxFileMb = MAX_CONFIG_FILE_MB;
        }

        maxFileBytes = maxFileMb * BYTES_PER_MB;
    }

    public void setLogName(String name) {
        String normalizedName = normalizeLogName(name);
        if (normalizedName.equals(logName)) {
            return;
        }
        logName = normalizedName;
        enqueueControlCommand(CLOSE_COMMAND);
    }

    public void setLogLevel(int logLevel) {
        this.currentLogLevel = logLevel;
    }

    public void close() {
        enqueueControlCommand(CLOSE_COMMAND);
    }

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority >= currentLogLevel;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (priority < currentLogLevel) {
            return;
        }

        String tagInfo = tag != null ? tag : logTag;
        String timestamp = TIMESTAMP_FORMAT.get().format(new Date());
        StringBuilder builder = new StringBuilder();
        builder.append('[').append(timestamp).append(']');
        builder.append('[').append(priorityToString(priority)).append(']');
        builder.append('[').append(tagInfo).append("] ");
        builder.append(message);
        if (t != null) {
            builder.append('\n').append(getStackTraceString(t));
        }

        enqueueLog(builder.toString());
    }

    private void enqueueLog(String message) {
        if (!logQueue.offer(message)) {
            logQueue.poll();
            logQueue.offer(message);
        }
    }

    private void enqueueControlCommand(String command) {
        while (!logQueue.offer(command)) {
            logQueue.poll();
        }
    }

    private void writeLoop() {
        BufferedWriter writer = null;
        long fileLength = getLogFile().length();
        int pendingLines = 0;
        long lastFlushAt = System.currentTimeMillis();
        List<String> batch = new ArrayList<>(64);

        while (true) {
            try {
                String first = logQueue.poll(FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS);
                if (first == null) {
                    if (writer != null && pendingLines > 0) {
                        writer.flush();
                        pendingLines = 0;
                        lastFlushAt = System.currentTimeMillis();
                    }
                    continue;
                }

                if (CLOSE_COMMAND.equals(first)) {
                    closeQuietly(writer);
                    writer = null;
                    fileLength = getLogFile().length();
                    pendingLines = 0;
                    lastFlushAt = System.currentTimeMillis();
                    continue;
                }

                batch.add(first);
                logQueue.drainTo(batch, 63);

                for (String message : batch) {
                    if (CLOSE_COMMAND.equals(message)) {
                        closeQuietly(writer);
                        writer = null;
                        fileLength = getLogFile().length();
                        pendingLines = 0;
                        lastFlushAt = System.currentTimeMillis();
                        continue;
                    }

                    byte[] lineBytes = (message + "\n").getBytes(StandardCharsets.UTF_8);
                    int lineSize = lineBytes.length;
                    int maxBytes = getMaxFileBytes();
                    if (writer == null || fileLength + lineSize > maxBytes) {
                        closeQuietly(writer);
                        if (writer != null || getLogFile().length() + lineSize > maxBytes) {
                            rotateLogFiles();
                        }
                        writer = openWriter();
                        fileLength = writer == null ? 0L : getLogFile().length();
                        pendingLines = 0;
                    }

                    if (writer == null) {
                        continue;
                    }

                    writer.write(message);
                    writer.newLine();
                    fileLength += lineSize;
                    pendingLines++;
                }
                batch.clear();

                long now = System.currentTimeMillis();
                if (writer != null && (pendingLines >= FLUSH_EVERY_LINES || now - lastFlushAt >= FLUSH_INTERVAL_MS)) {
                    writer.flush();
                    pendingLines = 0;
                    lastFlushAt = now;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                closeQuietly(writer);
                return;
            } catch (Exception e) {
                InternalLogcatTree.e(logTag, "Failed to save log to file", e);
                closeQuietly(writer);
                writer = null;
                pendingLines = 0;
                batch.clear();
            }
        }
    }

    private int getMaxFileBytes() {
        return maxFileBytes > 0 ? maxFileBytes : DEFAULT_MAX_FILE_BYTES;
    }

    private BufferedWriter openWriter() {
        try {
            cleanupLegacyLogFiles();
            File file = getLogFile();
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
        } catch (Exception e) {
            InternalLogcatTree.e(logTag, "Failed to open log file", e);
            return null;
        }
    }

    private void rotateLogFiles() {
        File current = getLogFile();
        File backup = getBackupLogFile();
        if (backup.exists() && !backup.delete()) {
            InternalLogcatTree.w(logTag, "Failed to delete backup log file");
        }
        if (current.exists() && !current.renameTo(backup)) {
            InternalLogcatTree.w(logTag, "Failed to rotate log file");
            //noinspection ResultOfMethodCallIgnored
            current.delete();
        }
    }

    File getLogFile() {
        return new File(getLogDirectory(), getLogFileName());
    }

    File getBackupLogFile() {
        return new File(getLogDirectory(), getBackupLogFileName());
    }

    private String getLogFileName() {
        return logName + LOG_SUFFIX;
    }

    private String getBackupLogFileName() {
        return logName + BACKUP_LOG_SUFFIX;
    }

    private File getLogDirectory() {
        File externalDir = appContext.getExternalFilesDir(null);
        File base = externalDir != null && externalDir.exists() ? externalDir : appContext.getFilesDir();
        File dir = new File(base, "VodkaLogs");
        if (dir.exists() || dir.mkdirs()) {
            return dir;
        }
        return base;
    }

    private void cleanupLegacyLogFiles() {
        File[] files = getLogDirectory().listFiles();
        if (files == null) {
            return;
        }

        String currentName = getLogFileName();
        String backupName = getBackupLogFileName();
        for (File file : files) {
            String name = file.getName();
            if (currentName.equals(name) || backupName.equals(name)) {
                continue;
            }
            if (name.startsWith("vodka_sdk_log_")
                    || name.equals("vodka_sdk.log.0")
                    || name.startsWith("vodka_sdk.log.")) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    static String normalizeLogName(String rawName) {
        if (rawName == null) {
            return DEFAULT_LOG_NAME;
        }

        String normalized = rawName.trim();
        if (normalized.toLowerCase(Locale.US).endsWith(LOG_SUFFIX)) {
            normalized = normalized.substring(0, normalized.length() - LOG_SUFFIX.length());
        }
        if (normalized.isEmpty()) {
            return DEFAULT_LOG_NAME;
        }

        normalized = normalized.replaceAll("[^A-Za-z0-9._-]", "_");
        while (normalized.startsWith(".")) {
            normalized = normalized.substring(1);
        }
        while (normalized.endsWith(".")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        return normalized.isEmpty() ? DEFAULT_LOG_NAME : normalized;
    }

    private void closeQuietly(BufferedWriter writer) {
        if (writer == null) {
            return;
        }
        try {
            writer.flush();
            writer.close();
        } catch (IOException e) {
            InternalLogcatTree.e(logTag, "Failed to close log file", e);
        }
    }

    private String getStackTraceString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private String priorityToString(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            case Log.ASSERT:
                return "ASSERT";
            default:
                return "UNKNOWN";
        }
    }

    private static final class InternalLogcatTree extends Timber.DebugTree {

        private static final InternalLogcatTree INSTANCE = new InternalLogcatTree();

        private static void w(String tag, String message) {
            INSTANCE.log(Log.WARN, tag, message, null);
        }

        private static void e(String tag, String message, Throwable throwable) {
            INSTANCE.log(Log.ERROR, tag, message, throwable);
        }
    }

    public static class FilteredDebugTree extends Timber.DebugTree {

        private volatile int currentLogLevel;

        public FilteredDebugTree(int logLevel) {
            this.currentLogLevel = logLevel;
        }

        public void setLogLevel(int logLevel) {
            this.currentLogLevel = logLevel;
        }

        @Override
        protected boolean isLoggable(String tag, int priority) {
            return priority >= currentLogLevel;
        }

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            if (priority < currentLogLevel) {
                return;
            }
            super.log(priority, tag, message, t);
        }
    }
}
