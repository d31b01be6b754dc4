/*
 * Builds an Ogg Opus stream from already-encoded Opus packets. With a file, the constructor writes
 * the OpusHead and OpusTags pages, and writePacket queues packets that flushPending packs into
 * checksummed pages. close writes the last queued packets as an end-of-stream page. Separately,
 * writePacketToMemory keeps a sliding window of copied packets spanning at most
 * bufferDurationSeconds of 48 kHz granules. exportMemoryBuffer replays that window through a new
 * file-backed writer with granules rebased to zero. The page queue, pageSeq and the memory window
 * are shared state, reached through synchronized methods or through the constructors and their
 * private helpers.
 */
package com.ixtefen.android.vodka.opus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import timber.log.Timber;

public class OggOpusWriter {
    private final int channels;
    /**
     * Stored in OpusHead as the input rate; granules in this class are always counted at 48 kHz
     * regardless.
     */
    private final int inputSampleRate;
    /**
     * Stays null in memory-only mode, so pages built there are never written anywhere.
     */
    private FileOutputStream out;                      // 文件输出流
    private final int serial;                          // 逻辑流序列号
    /**
     * Goes up by one for each page written, headers included, so OpusHead is page 0 and OpusTags
     * is page 1.
     */
    private int pageSeq = 0;                           // 页码
    private static final int PRESKIP = 312;            // Opus 预跳过样本
    /**
     * Once queued bytes reach this amount, the queue becomes a page, so a page can exceed 4096
     * bytes by up to one packet.
     */
    private static final int FLUSH_THRESHOLD = 4096;   // 每4KB左右封一页
    private final List<byte[]> pendingPackets = new ArrayList<>();
    private int pendingBytes = 0;
    /**
     * Each packet needs length/255 + 1 lacing values: 600 bytes needs 3 (255, 255, 90), and 510
     * bytes also needs 3 (255, 255, 0).
     */
    private int pendingSegments = 0;                   // 待写包的 lacing 值个数，每页最多255
    /**
     * The granule of the most recently queued packet, which goes into the next page header.
     */
    private long lastGranulePos = 0;

    private static final int[] CRC_TABLE = makeCrcTable(); // 预计算CRC表

    // 纯内存缓冲相关
    private final List<AudioPacket> memoryBuffer = new ArrayList<>();
    private final int bufferDurationSeconds;
    /**
     * seconds × 48000, so 30 s gives 1,440,000.
     */
    private final long bufferDurationSamples;
    /**
     * The first buffered packet's granule, read only for the statistics log.
     */
    private long oldestGranulePos = 0;

    private static class AudioPacket {
        byte[] data;
        long granulePos;
        /**
         * Records the caller's eos flag; export decides end of stream by position instead.
         */
        boolean isEnd;

        AudioPacket(byte[] data, long granulePos, boolean isEnd) {
            this.data = data;
            this.granulePos = granulePos;
            this.isEnd = isEnd;
        }
    }

    /**
     * 仅内存缓冲模式的构造函数
     */
    public OggOpusWriter(int channels, int inputSampleRate, int bufferDurationSeconds) {
        // out stays null, so no headers are written, and pages flushed by writePacket or close are
        // thrown away. A non-positive duration turns off the memory window.
        this.channels = channels;
        this.inputSampleRate = inputSampleRate;
        this.serial = new Random().nextInt();
        this.bufferDurationSeconds = bufferDurationSeconds;
        this.bufferDurationSamples = bufferDurationSeconds * 48000L;
    }

    /**
     * 文件+内存模式的构造函数
     */
    public OggOpusWriter(File outFile, int channels, int inputSampleRate, int bufferDurationSeconds) throws IOException {
        // The file is opened first. If either header write fails, it is closed and the exception
        // rethrown, so the stream is not left open.
        this.out = new FileOutputStream(outFile);
        this.channels = channels;
        this.inputSampleRate = inputSampleRate;  // 输入原始采样率
        this.serial = new Random().nextInt();
        this.bufferDurationSeconds = bufferDurationSeconds;
        this.bufferDurationSamples = bufferDurationSeconds * 48000L; // Opus逻辑时间固定48kHz
        try {
            writeOpusHead();
            writeOpusTags("liboggopus");
        } catch (IOException e) {
            out.close();
            throw e;
        }
    }

    /**
     * 使用默认缓冲时长的构造函数
     */
    public OggOpusWriter(File outFile, int channels, int inputSampleRate) throws IOException {
        this(outFile, channels, inputSampleRate, 30); // 默认30秒缓冲
    }

    // ====== Header 构造 ======

    private void writeOpusHead() throws IOException {
        byte[] magic = "OpusHead".getBytes(StandardCharsets.US_ASCII);
        // 19 bytes: the 8-byte magic, version, channel count, 16-bit pre-skip, 32-bit input rate,
        // 16-bit gain, and mapping family 0, which means mono or stereo.
        ByteBuffer bb = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(magic);
        bb.put((byte) 1);                   // version
        bb.put((byte) channels);           // channel count
        bb.putShort((short) PRESKIP);      // pre-skip
        bb.putInt(this.inputSampleRate);   // input sample rate (使用传入的值)
        bb.putShort((short) 0);            // gain
        bb.put((byte) 0);                  // channel mapping family
        // Granule 0 with flag 0x02 marks the first page of the logical stream.
        writePage(bb.array(), 0, (byte) 0x02); // Beginning of stream
    }

    private void writeOpusTags(String vendor) throws IOException {
        byte[] magic = "OpusTags".getBytes(StandardCharsets.US_ASCII);
        byte[] vendorBytes = vendor.getBytes(StandardCharsets.UTF_8);
        // 8 magic bytes + 4-byte vendor length + vendor + 4-byte comment count; "liboggopus" (10
        // bytes) makes 26.
        ByteBuffer bb = ByteBuffer.allocate(8 + 4 + vendorBytes.length + 4)
                .order(ByteOrder.LITTLE_ENDIAN);
        bb.put(magic);
        bb.putInt(vendorBytes.length);
        bb.put(vendorBytes);
        bb.putInt(0); // user comment list length
        writePage(bb.array(), 0, (byte) 0x00);
    }

    // ====== 数据包写入 ======

    /**
     * 写入数据包（同时用于文件和内存缓冲）
     */
    public synchronized void writePacket(byte[] packet, long granulePos, boolean eos) throws IOException {
        // Flushes first if this packet's lacing values would push the page past its 255-entry
        // segment table. For example, 250 pending values plus a 1,500-byte packet (6 values)
        // causes a flush.
        if (pendingSegments + packet.length / 255 + 1 > 255) {
            flushPending(false);
        }
        pendingPackets.add(packet);
        pendingBytes += packet.length;
        pendingSegments += packet.length / 255 + 1;
        // Set after any early flush, so a page flushed just above carries the previous packet's
        // granule.
        lastGranulePos = granulePos;

        // eos forces the page out right away, whatever its size, with the end-of-stream bit set.
        if (pendingBytes >= FLUSH_THRESHOLD || eos) {
            flushPending(eos);
        }
    }

    /**
     * 写入数据包到纯内存缓冲区（不写入文件）
     */
    public synchronized void writePacketToMemory(byte[] packet, long granulePos, boolean eos) {
        // Only the memory window changes; nothing reaches the page queue or the file.
        addToMemoryBuffer(packet, granulePos, eos);

        // 结束包时打印缓冲区大小
        if (eos) {
            Timber.d("End of stream reached, memory buffer size: %d packets", memoryBuffer.size());
        }
    }

    /**
     * 添加到内存缓冲区并管理缓冲区大小
     */
    private synchronized void addToMemoryBuffer(byte[] packet, long granulePos, boolean eos) {
        // 如果bufferDurationSeconds <= 0，禁用内存缓冲
        if (bufferDurationSeconds <= 0) {
            return;
        }

        // 创建数据包副本
        byte[] packetCopy = new byte[packet.length];
        // Copying keeps the buffer independent of later changes to the caller's array.
        System.arraycopy(packet, 0, packetCopy, 0, packet.length);

        // 添加到缓冲区
        AudioPacket audioPacket = new AudioPacket(packetCopy, granulePos, eos);
        memoryBuffer.add(audioPacket);

        // 记录最老包的位置
        if (memoryBuffer.size() == 1) {
            oldestGranulePos = granulePos;
        }

        // 检查是否需要删除旧数据（保持最近指定秒数的数据）
        while (!memoryBuffer.isEmpty()) {
            long currentTimeSamples = granulePos;
            long oldestTimeSamples = memoryBuffer.get(0).granulePos;

            if (currentTimeSamples - oldestTimeSamples > bufferDurationSamples) {
                // 移除最老的数据包
                memoryBuffer.remove(0);
                if (!memoryBuffer.isEmpty()) {
                    oldestGranulePos = memoryBuffer.get(0).granulePos;
                }
            } else {
                break;
            }
        }

        // 每100个包打印一次统计信息
        if (memoryBuffer.size() % 100 == 0) {
            double bufferDuration = (granulePos - oldestGranulePos) / 48000.0;
            Timber.d("Memory buffer: %d packets, %.2f seconds (max: %d seconds)",
                    memoryBuffer.size(), bufferDuration, bufferDurationSeconds);
        }
    }

    /**
     * 将待写数据包封成一页写入文件
     */
    private synchronized void flushPending(boolean eos) throws IOException {
        // Lays out one page: the 27-byte header, then per packet one 255 value per full 255-byte
        // chunk plus a closing value below 255, then the packet bodies back to back. The checksum
        // is computed with the CRC field at zero and then patched in at byte 22.
        if (pendingPackets.isEmpty())
            return;

        // 构造Segment table
        int totalLen = 0;
        int segTableLen = 0;
        for (byte[] p : pendingPackets) {
            totalLen += p.length;
            segTableLen += (p.length / 255) + 1;
        }

        ByteBuffer bb = ByteBuffer.allocate(27 + segTableLen).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("OggS".getBytes(StandardCharsets.US_ASCII));
        bb.put((byte) 0);                 // version
        // Only the end-of-stream bit 0x04 can be set here; continuation and first-page bits never
        // are.
        bb.put((byte) (eos ? 0x04 : 0x00)); // header type
        bb.putLong(lastGranulePos);       // granule position
        bb.putInt(serial);                // bitstream serial
        bb.putInt(pageSeq++);             // page sequence
        bb.putInt(0);                     // CRC placeholder
        bb.put((byte) segTableLen);       // number of segments

        for (byte[] pkt : pendingPackets) {
            int len = pkt.length;
            // A length that is an exact multiple of 255 still ends with a 0 value, for example 510
            // → 255, 255, 0, which tells a reader the packet ends here.
            while (len >= 255) {
                bb.put((byte) 255);
                len -= 255;
            }
            bb.put((byte) (len & 0xFF));
        }

        int headerLen = bb.position();
        byte[] page = new byte[headerLen + totalLen];
        System.arraycopy(bb.array(), 0, page, 0, headerLen);

        int offset = headerLen;
        for (byte[] p : pendingPackets) {
            System.arraycopy(p, 0, page, offset, p.length);
            offset += p.length;
        }

        int crc = 0;
        for (int i = 0; i < page.length; i++) {
            // A table-driven, most-significant-bit-first CRC with initial value 0 and no final
            // XOR, the form Ogg pages use.
            crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ (page[i] & 0xFF)) & 0xFF];
        }
        writeIntLE(crc, page, 22);
        // Without a file, the page is still built and the counters advance, but the bytes are
        // dropped.
        if (out != null) {
            out.write(page);
        }
        pendingPackets.clear();
        pendingBytes = 0;
        pendingSegments = 0;
    }

    // ====== 单页写入 ======

    private void writePage(byte[] data, long granulePos, byte flags) throws IOException {
        // Used for the header packets, each on its own page. OpusHead (19 bytes) and OpusTags (26
        // here) each fit in one lacing value.
        int totalSegments = (data.length / 255) + (data.length % 255 > 0 ? 1 : 0);
        if (totalSegments == 0)
            totalSegments = 1;
        ByteBuffer bb = ByteBuffer.allocate(27 + totalSegments).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("OggS".getBytes(StandardCharsets.US_ASCII));
        bb.put((byte) 0);         // version
        bb.put(flags);            // header type
        bb.putLong(granulePos);   // granule position
        bb.putInt(serial);        // bitstream serial
        bb.putInt(pageSeq++);     // page sequence
        bb.putInt(0);             // CRC placeholder
        bb.put((byte) totalSegments);

        for (int i = 0; i < data.length / 255; i++)
            bb.put((byte) 255);
        if (data.length % 255 > 0)
            bb.put((byte) (data.length % 255));

        int headerLen = bb.position();
        byte[] page = new byte[headerLen + data.length];
        System.arraycopy(bb.array(), 0, page, 0, headerLen);
        System.arraycopy(data, 0, page, headerLen, data.length);

        int crc = 0;
        for (int i = 0; i < page.length; i++) {
            crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ (page[i] & 0xFF)) & 0xFF];
        }
        writeIntLE(crc, page, 22);
        if (out != null) {
            out.write(page);
        }
    }

    private static void writeIntLE(int value, byte[] buf, int pos) {
        // Stores the checksum little-endian into the CRC field at offset 22.
        buf[pos] = (byte) (value & 0xFF);
        buf[pos + 1] = (byte) ((value >> 8) & 0xFF);
        buf[pos + 2] = (byte) ((value >> 16) & 0xFF);
        buf[pos + 3] = (byte) ((value >> 24) & 0xFF);
    }

    // ====== 资源关闭 ======

    public synchronized void close() throws IOException {
        IOException eosError = null;
        try {
            // Queued packets are written as an end-of-stream page even when the last writePacket
            // did not ask for it; with nothing queued, no page is written.
            flushPending(true); // 强制写 EOS 页
        } catch (IOException e) {
            eosError = e; // 关闭文件后再抛出，调用方不会把截断的文件当作成功
        }

        // Flush failures are ignored and close failures only logged, so only the end-of-stream
        // error reaches the caller.
        if (out != null) {
            try {
                out.flush();
            } catch (IOException ignored) {
                // Ignore flush exception during close
            }
            try {
                out.close();
            } catch (IOException e) {
                Timber.w(e, "Error closing OggOpusWriter output");
            }
        }
        if (eosError != null) {
            throw eosError;
        }
    }

    // ====== 内存缓冲区管理方法 ======

    /**
     * 将内存缓冲区的数据导出到文件
     * @param outputFile 输出文件
     * @return 是否成功
     */
    public synchronized boolean exportMemoryBuffer(File outputFile) {
        // Holds this writer's lock for the whole export, so concurrent writePacketToMemory calls
        // wait until the file is finished.
        if (memoryBuffer.isEmpty()) {
            Timber.w("Memory buffer is empty, nothing to export");
            return false;
        }

        try {
            Timber.d("Exporting memory buffer to: %s, packets: %d",
                    outputFile.getAbsolutePath(), memoryBuffer.size());

            // 创建新的OggOpusWriter写入文件
            OggOpusWriter exportWriter = new OggOpusWriter(outputFile, channels, inputSampleRate);

            // 获取第一个包的granulePos作为基准（用于重新计算时间戳）
            long baseGranulePos = memoryBuffer.get(0).granulePos;

            try {
                // 写入所有缓冲的数据包
                for (int i = 0; i < memoryBuffer.size(); i++) {
                    AudioPacket packet = memoryBuffer.get(i);
                    // With buffered granules 1,000,000 and 1,000,960, the export writes 0 and 960.
                    long relativeGranule = packet.granulePos - baseGranulePos;
                    // isLast ends the exported stream at the final buffered packet, whatever the
                    // stored isEnd flags say.
                    boolean isLast = (i == memoryBuffer.size() - 1);

                    exportWriter.writePacket(packet.data, relativeGranule, isLast);
                }
            } finally {
                // 关闭导出writer
                exportWriter.close();
            }

            // For the example above, (1,000,960 − 1,000,000) / 48000 = 0.02 s.
            double exportDuration = (memoryBuffer.get(memoryBuffer.size() - 1).granulePos - baseGranulePos) / 48000.0;
            Timber.d("Successfully exported %.2f seconds of audio to %s",
                    exportDuration, outputFile.getName());

            return true;

        } catch (IOException e) {
            Timber.e(e, "Failed to export memory buffer");
            return false;
        }
    }

    /**
     * 异步导出内存缓冲区
     * @param outputFile 输出文件
     * @param callback 完成回调
     */
    public void exportMemoryBufferAsync(File outputFile, ExportCallback callback) {
        // Each call starts a new thread, and the callback runs on that thread rather than the
        // caller's.
        new Thread(() -> {
            boolean success = exportMemoryBuffer(outputFile);
            if (callback != null) {
                callback.onExportComplete(success, outputFile);
            }
        }, "MemoryBufferExportThread").start();
    }

    /**
     * 获取内存缓冲区的时长（秒）
     */
    public synchronized double getMemoryBufferDuration() {
        if (memoryBuffer.isEmpty()) {
            return 0.0;
        }

        long firstGranule = memoryBuffer.get(0).granulePos;
        long lastGranule = memoryBuffer.get(memoryBuffer.size() - 1).granulePos;
        // Measured from the first to the last granule, so a single buffered packet gives 0.0.
        return (lastGranule - firstGranule) / 48000.0;
    }

    /**
     * 获取内存缓冲区包数量
     */
    public synchronized int getMemoryBufferPacketCount() {
        return memoryBuffer.size();
    }

    /**
     * 清空内存缓冲区
     */
    public synchronized void clearMemoryBuffer() {
        // Leaves the page queue and any open file untouched.
        memoryBuffer.clear();
        oldestGranulePos = 0;
        Timber.d("Memory buffer cleared");
    }

    // ====== CRC32 表生成 ======

    private static int[] makeCrcTable() {
        // The Ogg CRC-32 polynomial, applied most-significant bit first. Each entry is the
        // remainder for a byte placed in the top 8 bits, after eight shift-and-XOR steps.
        final int poly = 0x04C11DB7;
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int j = 0; j < 8; j++) {
                if ((r & 0x80000000) != 0)
                    r = (r << 1) ^ poly;
                else
                    r <<= 1;
            }
            table[i] = r;
        }
        return table;
    }
}
