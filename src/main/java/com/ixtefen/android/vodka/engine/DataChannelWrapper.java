/*
 * Wraps a WebRTC DataChannel to measure latency with bounce-back ping and pong frames. start
 * registers an observer and schedules ping periodically. Each ping carries the bound account id, a
 * sequence number and the send time. When a ping arrives, a ping from another account is answered
 * with a pong that echoes its payload. Our own ping coming back sets curPing from the elapsed
 * time, and a pong matching our latest seq sets curDelay to half the elapsed time. Both values are
 * then sent to MetricsReporter in seconds, together with the engine's loss and jitter. stop
 * cancels the schedule and tears down the channel.
 */
package com.ixtefen.android.vodka.engine;

import com.ixtefen.android.vodka.utils.ByteBufferReader;
import com.ixtefen.android.vodka.utils.ByteBufferWriter;
import com.ixtefen.android.vodka.utils.ThreadUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.webrtc.DataChannel;

import prototcp.Signalingservice;

import timber.log.Timber;

public class DataChannelWrapper {
    private static final String TAG = "com.ixtefen.android.vodka.engine.DataChannelWrapper";

    /**
     * Not final: stop sets it to null, and ping and onMessage check it for null before use.
     */
    private DataChannel dataChannel;

    private final WebRTCEngine webRTCEngine;

    private final MetricsReporter metricsReporter;
    /**
     * Holds the sequence number of the last ping sent; replies carrying any other value are
     * treated as stale and ignored.
     */
    private final AtomicLong seq;
    private final long pingIntervalMs;
    /**
     * Both are kept in milliseconds and only converted to seconds when read or reported.
     */
    private final AtomicLong curDelay;
    private final AtomicLong curPing;
    private ScheduledFuture<?> scheduledFuture;

    public DataChannelWrapper(
        DataChannel dataChannel,
        WebRTCEngine webRTCEngine,
        MetricsReporter metricsReporter,
        long pingIntervalMs) {
        this.dataChannel = dataChannel;
        this.webRTCEngine = webRTCEngine;
        this.metricsReporter = metricsReporter;
        this.pingIntervalMs = pingIntervalMs;
        this.seq = new AtomicLong(1L);
        this.curDelay = new AtomicLong(0);
        this.curPing = new AtomicLong(0);
    }

    public void start() {
        if (dataChannel == null) {
            Timber.tag(TAG).w("DataChannel start skipped because channel is null");
            return;
        }
        dataChannel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long amount) {
                Timber.tag(TAG).d("onDataChannel onBufferedAmountChange %s", safeDataChannelState(dataChannel));
            }

            @Override
            public void onStateChange() {
                Timber.tag(TAG).d("onDataChannel onStateChange %s", safeDataChannelState(dataChannel));
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                DataChannelWrapper.this.onMessage(buffer);
            }
        });
        // The task is scheduled with 3000 and pingIntervalMs in milliseconds, and the future is
        // kept so stop can cancel it.
        scheduledFuture = ThreadUtil.scheduleTask(this::ping, 3000, pingIntervalMs, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        // The ping task is cancelled before the channel is torn down. Each teardown step has its
        // own try so that one failing step does not skip the rest.
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
        if (dataChannel != null) {
            try {
                dataChannel.unregisterObserver();
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "DataChannel unregisterObserver failed");
            }
            try {
                dataChannel.close();
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "DataChannel close failed");
            }
            try {
                dataChannel.dispose();
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "DataChannel dispose failed");
            }
            dataChannel = null;
        }
    }

    private void ping() {
        // Read once into a local, so a concurrent stop that nulls the field cannot cause a null
        // dereference between the check and the send.
        DataChannel localDataChannel = this.dataChannel;
        if (localDataChannel == null) {
            return;
        }
        String curAccountId = metricsReporter != null ? metricsReporter.getBindAccountId() : "";
        // With no bound account, or no reporter, no ping is sent, because replies are matched by
        // account id.
        if (Objects.equals(curAccountId, "")) {
            return;
        }

        // seq starts at 1, so the first ping carries 2.
        long curSeq = seq.addAndGet(1);
        ByteBufferWriter writer = new ByteBufferWriter(10);
        // Frame layout: one type byte, a 4-byte account id length, the UTF-8 account id, an 8-byte
        // seq and an 8-byte send time in milliseconds.
        writer.writeByte((byte) Signalingservice.ESignaling.DataChannelProto.DataChannelProto_BOUNCE_BACK_PING.getNumber());
        byte[] accountBytes = curAccountId.getBytes(StandardCharsets.UTF_8);
        writer.writeInt(accountBytes.length);
        writer.writeBytes(accountBytes);
        writer.writeLong(curSeq);
        writer.writeLong(System.currentTimeMillis());
        byte[] data = writer.toByteArray();
        ByteBuffer pingBuffer = ByteBuffer.wrap(data);

        DataChannel.Buffer sendDataBuffer = new DataChannel.Buffer(pingBuffer, true);

        try {
            localDataChannel.send(sendDataBuffer);
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "DataChannel ping send failed");
        }
    }

    private void onMessage(DataChannel.Buffer buffer) {
        DataChannel localDataChannel = this.dataChannel;
        if (localDataChannel == null || buffer == null || buffer.data == null) {
            return;
        }
        try {
            ByteBufferReader reader = new ByteBufferReader(buffer.data);
            byte frameType = reader.readByte();
            if (frameType == (byte) Signalingservice.ESignaling.DataChannelProto.DataChannelProto_BOUNCE_BACK_PING.getNumber()) {
                // 保留原始载荷，回复 pong 时直接原样写回。
                byte[] payload = reader.readRemainingBytes();
                // Decoding the raw payload does not consume it, so the same bytes can be echoed in
                // a pong.
                BounceBackPayload payloadInfo = decodeBounceBackPayload(payload, "ping");
                if (payloadInfo == null) {
                    return;
                }
                // reply pong
                String curAccountId = metricsReporter != null ? metricsReporter.getBindAccountId() : "";
                // Our own ping came back: only the latest seq counts, and the full elapsed time is
                // stored as ping, clamped at 0 against clock steps.
                if (Objects.equals(payloadInfo.senderAccountId, curAccountId)) {
                    if (payloadInfo.seq != seq.get()) {
                        Timber.tag(TAG).w("onDataChannel self ping seq not equal");
                        return;
                    }
                    long curPingMs = Math.max(0, System.currentTimeMillis() - payloadInfo.senderTimeMillis);
                    curPing.set(curPingMs);
                    Timber.tag(TAG).d("onDataChannel self Ping %s", curPingMs);
                    // Reports the stored delay with the new ping, both converted from milliseconds
                    // to seconds.
                    reportMetrics((float) (curDelay.get() * 1.0 / 1000), (float) (curPingMs * 1.0 / 1000));
                } else {
                    // Another account's ping is answered by swapping the type byte to PONG and
                    // echoing the payload unchanged.
                    ByteBufferWriter writer = new ByteBufferWriter(10);
                    writer.writeByte((byte) Signalingservice.ESignaling.DataChannelProto.DataChannelProto_BOUNCE_BACK_PONG.getNumber());
                    writer.writeBytes(payload);
                    byte[] data = writer.toByteArray();
                    ByteBuffer pongBuffer = ByteBuffer.wrap(data);

                    DataChannel.Buffer sendDataBuffer = new DataChannel.Buffer(pongBuffer, true);
                    localDataChannel.send(sendDataBuffer);
                }
            } else if (frameType == (byte) Signalingservice.ESignaling.DataChannelProto.DataChannelProto_BOUNCE_BACK_PONG.getNumber()) {
                // pong received
                BounceBackPayload payloadInfo = decodeBounceBackPayload(reader, "pong");
                if (payloadInfo == null) {
                    return;
                }
                // Only a pong to our own ping is timed; another account's pong on the shared
                // channel may carry the same seq.
                String curAccountId = metricsReporter != null ? metricsReporter.getBindAccountId() : "";
                if (!Objects.equals(payloadInfo.senderAccountId, curAccountId) || payloadInfo.seq != seq.get()) {
                    Timber.tag(TAG).w("onDataChannel onMessage not equal");
                    return;
                }
                // Half the round trip from our own send time; for example, sent at 1000 and
                // received at 1300 gives 150 ms.
                long curDelayMs = (System.currentTimeMillis() - payloadInfo.senderTimeMillis) / 2;
                curDelay.set(curDelayMs);
                Timber.tag(TAG).d("onDataChannel onMessage Delay %s", curDelayMs);
                reportMetrics((float) (curDelayMs * 1.0 / 1000), (float) (curPing.get() * 1.0 / 1000));
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from decoding or sending drops the message, so the error does
            // not leave the observer callback.
            Timber.tag(TAG).w(e, "DataChannel message ignored");
        }
    }

    public double getDelay() {
        return curDelay.get() * 1.0 / 1000;
    }

    public double getPing() {
        return curPing.get() * 1.0 / 1000;
    }

    private static String safeDataChannelState(DataChannel dataChannel) {
        if (dataChannel == null) {
            return "";
        }
        try {
            return dataChannel.state().toString();
        } catch (RuntimeException e) {
            return "unknown";
        }
    }

    private void reportMetrics(float delay, float ping) {
        if (metricsReporter != null && webRTCEngine != null) {
            metricsReporter.reportMetrics(delay,
                webRTCEngine.getPacketLossRate(),
                webRTCEngine.getJitter(),
                ping);
        }
    }

    private BounceBackPayload decodeBounceBackPayload(byte[] payload, String logLabel) {
        return decodeBounceBackPayload(new ByteBufferReader(ByteBuffer.wrap(payload)), logLabel);
    }

    private BounceBackPayload decodeBounceBackPayload(ByteBufferReader reader, String logLabel) {
        int accountBytesLength = reader.readInt();
        // The reader must still hold the id bytes plus two 8-byte longs: with 20 bytes left, an id
        // length above 4 is rejected.
        if (accountBytesLength < 0 || accountBytesLength > reader.remaining() - 16) {
            Timber.tag(TAG).w("onDataChannel invalid %s sender length %d", logLabel, accountBytesLength);
            return null;
        }
        String senderAccountId = reader.readStringUtf8(accountBytesLength);
        long payloadSeq = reader.readLong();
        long senderTimeMillis = reader.readLong();
        return new BounceBackPayload(senderAccountId, payloadSeq, senderTimeMillis);
    }

    /**
     * Decoded contents of a ping or pong after the type byte.
     */
    private static final class BounceBackPayload {
        private final String senderAccountId;
        private final long seq;
        private final long senderTimeMillis;

        private BounceBackPayload(String senderAccountId, long seq, long senderTimeMillis) {
            this.senderAccountId = senderAccountId;
            this.seq = seq;
            this.senderTimeMillis = senderTimeMillis;
        }
    }
}
