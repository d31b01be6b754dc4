/*
 * Cuts the final stretch of an Ogg Opus recording into a new file. extractLastSeconds reads every
 * page of the source through parseOggOpusFile, which splits each page into packets with
 * extractPacketsFromPage and marks OpusHead and OpusTags packets with isHeaderPacket. The audio
 * packets whose page granule falls within the requested window before the last granule are kept.
 * writeExtractedAudio then rebases their granules to start at zero and streams them through an
 * OggOpusWriter, which writes its own header pages. Exceptions and empty results are logged and
 * reported as false rather than thrown.
 */
package com.ixtefen.android.vodka.opus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class OggOpusExtractor {

    /**
     * Returns true only when the target was written. channels and sampleRate go into the writer's
     * OpusHead and are not read from the source header. Granule positions are treated as 48 kHz
     * sample counts.
     */
    public static boolean extractLastSeconds(File sourceFile, File targetFile,
                                             int seconds, int channels, int sampleRate) {
        if (!sourceFile.exists() || !sourceFile.canRead()) {
            Timber.e("Source file does not exist or cannot be read: %s", sourceFile.getAbsolutePath());
            return false;
        }

        try {

            List<OpusPacketInfo> packets = parseOggOpusFile(sourceFile);
            if (packets.isEmpty()) {
                Timber.e("No packets found in source file");
                return false;
            }

            // Headers are split off because OggOpusWriter writes its own OpusHead and OpusTags
            // pages, so copying the source headers would duplicate them.
            List<OpusPacketInfo> headerPackets = new ArrayList<>();
            List<OpusPacketInfo> audioPackets = new ArrayList<>();

            for (OpusPacketInfo packet : packets) {
                if (packet.isHeader) {
                    headerPackets.add(packet);
                } else {
                    audioPackets.add(packet);
                }
            }

            if (audioPackets.isEmpty()) {
                Timber.e("No audio packets found in source file");
                return false;
            }

            // 计算总时长（基于最后一个包的granule）
            long lastGranule = audioPackets.get(audioPackets.size() - 1).granulePos;
            // Every packet carries its page's granule, so the last audio packet's granule is the
            // end position. Dividing by 48000 gives seconds, for example 1,440,000 → 30.0 s.
            double totalSeconds = lastGranule / 48000.0;
            Timber.d("Total duration: %.2f seconds, extracting last %d seconds", totalSeconds, seconds);

            // An exact match also takes the whole-file path, for example 10.0 s of audio with
            // seconds = 10.
            if (totalSeconds <= seconds) {
                Timber.w("File duration (%.2f) is less than requested duration (%d), copying entire file",
                        totalSeconds, seconds);
                return copyEntireFile(packets, channels, sampleRate, targetFile);
            }

            // 计算开始granule位置（向前seconds秒）
            long startGranule = lastGranule - (seconds * 48000L);

            // 找到起始位置的音频包
            List<OpusPacketInfo> selectedPackets = new ArrayList<>();
            // With lastGranule 1,440,000 and seconds 10, startGranule is 960,000. Packets are kept
            // by their page's end granule, so every packet of a page ending at or after that point
            // is kept. The cut can therefore begin slightly before the window.
            for (OpusPacketInfo packet : audioPackets) {
                if (packet.granulePos >= startGranule) {
                    selectedPackets.add(packet);
                }
            }

            if (selectedPackets.isEmpty()) {
                Timber.e("No packets found in target range");
                return false;
            }

            // 写入目标文件
            return writeExtractedAudio(targetFile, selectedPackets, channels, sampleRate);

        } catch (Exception e) {
            // Catching Exception also covers runtime failures, such as array copies from malformed
            // pages, so callers only ever see false.
            Timber.e(e, "Error extracting audio from Ogg Opus file");
            return false;
        }
    }

    /**
     * 解析Ogg Opus文件，提取所有包的信息
     */
    private static List<OpusPacketInfo> parseOggOpusFile(File file) throws IOException {
        // Reads pages one after another: a 27-byte fixed header, then a segment table of
        // segmentCount lacing bytes, then a body whose length is the sum of those lacing values.
        // Parsing stops at the first short read or missing capture pattern and returns the packets
        // found so far.
        try (FileInputStream fis = new FileInputStream(file)) {
            List<OpusPacketInfo> packets = new ArrayList<>();

            // Ogg页面头缓冲区
            byte[] headerBuf = new byte[27];

            // A read of fewer than 27 bytes, including -1 at end of file, ends the loop.
            while (fis.read(headerBuf) >= 27) {
                // 验证Ogg页面
                if (headerBuf[0] != 'O' || headerBuf[1] != 'g' || headerBuf[2] != 'g' || headerBuf[3] != 'S') {
                    Timber.w("Invalid Ogg page header, stopping parse");
                    break;
                }

                // 解析Ogg页面
                OggPage page = new OggPage();
                // Header fields are little-endian. After the 4-byte capture pattern come version,
                // header type, the 8-byte granule, serial, sequence, CRC and the segment count at
                // offset 26.
                ByteBuffer bb = ByteBuffer.wrap(headerBuf).order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) bb).position(4); // 跳过"OggS"

                // version and crc are read only to move the buffer position past them.
                byte version = bb.get();
                page.headerType = bb.get();
                page.granulePos = bb.getLong();
                page.serial = bb.getInt();
                page.pageSeq = bb.getInt();
                int crc = bb.getInt();
                // Masked with 0xFF so that counts above 127 are not negative; the range is 0–255.
                int segmentCount = bb.get() & 0xFF;

                // 读取段表
                page.segments = new byte[segmentCount];
                if (fis.read(page.segments) < segmentCount) {
                    Timber.w("Incomplete segment table");
                    break;
                }

                // 读取数据
                int dataSize = 0;
                // Each lacing value is 0–255; for example, {255, 255, 10} gives 520 body bytes.
                for (byte s : page.segments) dataSize += (s & 0xFF);

                page.data = new byte[dataSize];
                if (fis.read(page.data) < dataSize) {
                    Timber.w("Incomplete page data");
                    break;
                }

                // 解析该页面中的包
                extractPacketsFromPage(page, packets);
            }

            return packets;
        }
    }

    /**
     * 从Ogg页面中提取Opus包
     */
    private static void extractPacketsFromPage(OggPage page, List<OpusPacketInfo> packets) {
        // Adds up lacing values until a value below 255 closes a packet. The page's last segment
        // also closes whatever is pending, so every packet produced lies within one page and gets
        // that page's granule. Example: {255, 45, 100} gives packets of 300 and 100 bytes at
        // offsets 0 and 300.
        int packetStart = 0;
        int packetSize = 0;

        for (int i = 0; i < page.segments.length; i++) {
            int segSize = page.segments[i] & 0xFF;
            packetSize += segSize;

            // 如果段大小小于255，表示该段结束了一个包
            if (segSize < 255 || i == page.segments.length - 1) {
                // A zero-length packet (a lone 0 lacing value) is skipped; packetStart stays put
                // because no bytes were used.
                if (packetSize > 0) {
                    // 提取包数据
                    byte[] packetData = new byte[packetSize];
                    System.arraycopy(page.data, packetStart, packetData, 0, packetSize);

                    OpusPacketInfo packet = new OpusPacketInfo();
                    packet.data = packetData;
                    packet.granulePos = page.granulePos;
                    packet.isHeader = isHeaderPacket(packetData);

                    packets.add(packet);

                    // 重置，准备下一个包
                    packetStart += packetSize;
                    packetSize = 0;
                }
            }
        }
    }

    /**
     * 判断是否为头部包
     */
    private static boolean isHeaderPacket(byte[] data) {
        // Both signatures are 8 ASCII bytes, so shorter packets are counted as audio.
        if (data.length < 8) return false;
        String header = new String(data, 0, 8);
        return header.startsWith("OpusHead") || header.startsWith("OpusTags");
    }

    /**
     * 复制整个文件（当文件时长小于请求时长时）
     */
    private static boolean copyEntireFile(List<OpusPacketInfo> packets, int channels,
                                          int sampleRate, File targetFile) throws IOException {
        // 提取所有音频包（排除头部包）
        List<OpusPacketInfo> audioPackets = new ArrayList<>();
        List<OpusPacketInfo> headerPackets = new ArrayList<>();

        // Repeats the header/audio split so the whole-file path writes every audio packet and
        // again leaves the headers to the writer.
        for (OpusPacketInfo packet : packets) {
            if (packet.isHeader) {
                headerPackets.add(packet);
            } else {
                audioPackets.add(packet);
            }
        }

        return writeExtractedAudio(targetFile, audioPackets, channels, sampleRate);
    }

    /**
     * 将提取的音频包写入新的Ogg Opus文件
     */
    private static boolean writeExtractedAudio(File targetFile,
                                               List<OpusPacketInfo> audioPackets,
                                               int channels,
                                               int sampleRate) throws IOException {
        // The constructor opens the target and writes the OpusHead and OpusTags pages at once, so
        // the target has already been changed if a later write fails.
        OggOpusWriter writer = new OggOpusWriter(targetFile, channels, sampleRate);
        try {
            long baseGranule = 0;
            if (!audioPackets.isEmpty()) {
                // 使用第一个音频包的granule作为基准
                baseGranule = audioPackets.get(0).granulePos;
            }

            for (int i = 0; i < audioPackets.size(); i++) {
                OpusPacketInfo packet = audioPackets.get(i);
                // 计算相对granule位置（以样本位置为单位，而不是时间）
                long relativeGranule = packet.granulePos - baseGranule;
                // isLast makes the writer send out the final page with the end-of-stream flag.
                boolean isLast = (i == audioPackets.size() - 1);

                // 写入Ogg页面
                writer.writePacket(packet.data, relativeGranule, isLast);
            }

            Timber.d("Successfully wrote %d audio packets to %s",
                    audioPackets.size(), targetFile.getName());
            return true;
        } finally {
            // close writes any still-queued packets and closes the file. An IOException from it
            // propagates up to extractLastSeconds, which turns it into false.
            writer.close();
        }
    }

    // ---------- 内部数据结构 ----------
    private static class OpusPacketInfo {
        /**
         * A copy of the packet bytes taken out of the page body.
         */
        byte[] data;
        /**
         * The granule of the source page, shared by every packet from that page.
         */
        long granulePos;
        boolean isHeader;
    }

    private static class OggPage {
        byte headerType;
        long granulePos;
        int serial;
        int pageSeq;
        /**
         * segments holds the raw lacing values, and data holds the page body they describe.
         */
        byte[] segments;
        byte[] data;
    }
}
