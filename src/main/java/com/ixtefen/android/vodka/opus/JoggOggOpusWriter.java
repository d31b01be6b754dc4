/*
 * Writes an Ogg Opus file from packets the caller has already encoded, keeping only the most
 * recent ones in memory until close. The constructor opens the file and starts one Ogg logical
 * stream with a random serial. It then writes the OpusHead and OpusTags packets, each on its own
 * flushed page. writePacket only copies packets into the nested ring buffer, which drops the
 * oldest once its frame limit is exceeded. Nothing else reaches the file until close drains the
 * buffer in arrival order through the shared StreamState, Page and Packet objects, forces out the
 * last page and closes the file.
 */
package com.ixtefen.android.vodka.opus;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;

/**
 * 使用 Java Ogg 相关库（OGG 容器）来封装 OPUS 的写入器。
 */
public final class JoggOggOpusWriter implements Closeable {
    private final FileOutputStream out;
    private final StreamState streamState = new StreamState();
    private final Page page = new Page();
    /**
     * Reused for every packet, and packetno carries over between calls: the head is 0, the tags
     * are 1, and each data packet is one more than the last.
     */
    private final Packet packet = new Packet();

    private int channels = 1;
    private int sampleRate = 48000;

    // 内存 ring buffer：保存最近 bufferDurationSeconds 秒的 Opus 包
    private final int frameMs = 10;
    /**
     * With 10 ms frames and 30 seconds it holds at most 30 * 100 = 3000 packets.
     */
    private final RecentOpusRingBuffer buffer;

    /**
     * Once true, writePacket throws and further close calls return at once.
     */
    private boolean closed = false;

    /**
     * 创建 JoggOggOpusWriter
     *
     * @param output 输出文件
     * @param channels 声道数
     * @param sampleRate 采样率（例如 48000）
     * @param bufferDurationSeconds 环形缓冲区时长（秒）
     */
    public JoggOggOpusWriter(File output, int channels, int sampleRate, int bufferDurationSeconds) throws IOException {
        this.out = new FileOutputStream(output);
        this.channels = channels;
        this.sampleRate = sampleRate;
        try {
            this.buffer = new RecentOpusRingBuffer(
                    sampleRate, frameMs, channels, bufferDurationSeconds
            );

            // The stream serial must be set before any packet goes into the StreamState.
            int serial = new Random().nextInt();
            streamState.init(serial);
            // preskip 使用 312
            writeOpusHead(312);
            writeOpusTags("JoggOggOpusWriter");
        } catch (IOException | RuntimeException e) {
            // 构造失败时不会返回对象，由这里关闭已打开的文件
            out.close();
            throw e;
        }
    }

    /**
     * 缓存一个已编码的 opus 包（由调用方负责编码），在 close 时写出
     * @param opusPacket 编码后的 opus 包（为空或长度为 0 时忽略）
     * @param granulePos 对应的 granule pos
     * @param eos 是否为 end-of-stream
     */
    public synchronized void writePacket(byte[] opusPacket, long granulePos, boolean eos) throws IOException {
        if (closed) throw new IllegalStateException("writer closed");
        // Only buffers; the file is untouched until close, and null or empty packets are dropped
        // by push.
        buffer.push(opusPacket, granulePos, eos);
    }

    private synchronized void doWriteOpusPacket(byte[] opusPacket, long granulePos, boolean eos) throws IOException {
        if (opusPacket == null || opusPacket.length == 0) return;

        packet.packet_base = opusPacket;
        packet.packet = 0;
        packet.bytes = opusPacket.length;
        packet.b_o_s = 0;
        packet.e_o_s = eos ? 1 : 0;
        packet.granulepos = granulePos;
        packet.packetno += 1;

        streamState.packetin(packet);
        // Non-forcing, so only complete pages are written here; leftover data waits for later
        // packets or the final flush.
        flushPages(false);
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) return;
        closed = true;

        try {
            // Frames come out oldest first, so pages follow push order, and each frame's eos flag
            // is passed through as given.
            RecentOpusRingBuffer.Frame[] frames = buffer.snapshot();
            for (RecentOpusRingBuffer.Frame f : frames) {
                doWriteOpusPacket(f.opusPacket, f.granulePos, f.isEnd);
            }

            // Forces out the last, partly filled page; without it the final packets would never
            // reach the file.
            flushPages(true);
            buffer.clear();

            streamState.clear();
            out.flush();
        } finally {
            // closed 已为 true，之后的 close 直接返回，所以写出失败时也在这里关闭文件
            out.close();
        }
    }

    private void writeOpusHead(int preSkip) throws IOException {
        byte[] head = makeOpusHead(channels, preSkip, sampleRate);
        packet.packet_base = head;
        packet.packet = 0;
        packet.bytes = head.length;
        packet.b_o_s = 1;
        packet.e_o_s = 0;
        packet.granulepos = 0;
        packet.packetno = 0;
        streamState.packetin(packet);
        // Flushing puts OpusHead alone on the first page, which Ogg Opus requires before any other
        // packet.
        flushPages(true);
    }

    private void writeOpusTags(String vendor) throws IOException {
        byte[] tags = makeOpusTags(vendor);
        packet.packet_base = tags;
        packet.packet = 0;
        packet.bytes = tags.length;
        packet.b_o_s = 0;
        packet.e_o_s = 0;
        packet.granulepos = 0;
        packet.packetno += 1;
        streamState.packetin(packet);
        // Also flushed, so audio data starts on a fresh page after the comment header.
        flushPages(true);
    }

    private void flushPages(boolean flush) throws IOException {
        while (true) {
            // flush emits whatever is queued, while pageout emits only full pages; both return 0
            // when nothing remains, which ends the loop.
            int res = flush ? streamState.flush(page) : streamState.pageout(page);
            if (res == 0) break;
            out.write(page.header_base, page.header, page.header_len);
            out.write(page.body_base, page.body, page.body_len);
        }
    }

    // ---------------- Opus header helpers ----------------
    private static byte[] makeOpusHead(int channels, int preSkip, int inputSampleRate) {
        // 19 bytes, little-endian: 8 magic, 1 version, 1 channel count, 2 pre-skip, 4 input rate,
        // 2 gain, 1 mapping family.
        ByteBuffer bb = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("OpusHead".getBytes(StandardCharsets.US_ASCII));
        bb.put((byte) 1); // version
        bb.put((byte) channels);
        bb.putShort((short) preSkip);
        bb.putInt(inputSampleRate);
        bb.putShort((short) 0); // output gain
        bb.put((byte) 0); // channel mapping family
        return bb.array();
    }

    private static byte[] makeOpusTags(String vendor) {
        byte[] vendorBytes = vendor.getBytes(StandardCharsets.UTF_8);
        // Magic, vendor length, vendor bytes, comment count; for the 17-byte vendor used here that
        // is 8 + 4 + 17 + 4 = 33 bytes.
        ByteBuffer bb = ByteBuffer.allocate(8 + 4 + vendorBytes.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("OpusTags".getBytes(StandardCharsets.US_ASCII));
        bb.putInt(vendorBytes.length);
        bb.put(vendorBytes);
        bb.putInt(0); // 0 user comments
        return bb.array();
    }

    /**
     * 内存环形缓冲：以 10ms 帧为单位保存最近 bufferDurationSeconds 秒的数据。
     */
    static class RecentOpusRingBuffer {
        static final class Frame {
            final byte[] opusPacket;
            final long granulePos;
            final boolean isEnd;
            Frame(byte[] p, long g, boolean eos) {
                this.opusPacket = p; this.granulePos = g; this.isEnd = eos;
            }
        }

        private final int maxFrames;
        private final Deque<Frame> deque;
        private final int samplesPerFrame;
        private long nextGranulePos = 0L;

        RecentOpusRingBuffer(int sampleRate, int frameMs, int channelCount, int bufferDurationSeconds) {
            if (sampleRate <= 0) throw new IllegalArgumentException("sampleRate");
            // frameMs must divide 1000 so that frames per second, and thus maxFrames, is a whole
            // number; 10 gives 100 per second.
            if (frameMs <= 0 || (1000 % frameMs) != 0) throw new IllegalArgumentException("frameMs must divide 1000");
            if (channelCount <= 0) throw new IllegalArgumentException("channelCount");
            if (bufferDurationSeconds <= 0) throw new IllegalArgumentException("seconds");

            // At 48000 Hz and 10 ms this is 480 samples.
            this.samplesPerFrame = sampleRate * frameMs / 1000;
            this.maxFrames = bufferDurationSeconds * (1000 / frameMs);
            this.deque = new ArrayDeque<>(this.maxFrames);
        }

        synchronized void push(byte[] opusPacket, long granulePos, boolean isEnd) {
            if (opusPacket == null || opusPacket.length == 0) return;
            // Copied so the caller may reuse its array after the call.
            byte[] copy = new byte[opusPacket.length];
            System.arraycopy(opusPacket, 0, copy, 0, opusPacket.length);
            // After appending, the oldest frames are evicted until at most maxFrames remain.
            deque.addLast(new Frame(copy, granulePos, isEnd));
            while (deque.size() > maxFrames) deque.removeFirst();
        }

        synchronized Frame[] snapshot() {
            // Returns a new array, so close can iterate it independently of later changes to the
            // deque.
            return deque.toArray(new Frame[0]);
        }

        synchronized void clear() {
            deque.clear();
            nextGranulePos = 0L;
        }
    }
}
