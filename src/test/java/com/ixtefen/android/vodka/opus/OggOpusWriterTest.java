/*
 * Writes 300 tiny packets through OggOpusWriter, then walks the file page by page using the Ogg
 * header layout, checking that every page is well framed and that every packet is accounted for.
 */
package com.ixtefen.android.vodka.opus;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OggOpusWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void manyTinyPacketsGiveReadablePages() throws Exception {
        File file = folder.newFile("silence.opus");
        OggOpusWriter writer = new OggOpusWriter(file, 1, 48000);
        // 300 silence frames of 3 bytes stay far below the 4 KB page threshold.
        for (int i = 1; i <= 300; i++) {
            // The granule position grows by 480 per packet, and only the last call marks the end
            // of the stream.
            writer.writePacket(new byte[3], i * 480L, i == 300);
        }
        writer.close();

        // Each page's segment count must match the lacing values that follow it.
        byte[] ogg = Files.readAllBytes(file.toPath());
        int pos = 0;
        int packets = 0;
        while (pos < ogg.length) {
            assertEquals("OggS", new String(ogg, pos, 4, StandardCharsets.US_ASCII));
            // Byte 26 of a page header holds its segment count, and the lacing table starts at
            // byte 27.
            int segments = ogg[pos + 26] & 0xFF;
            int bodyLength = 0;
            for (int s = 0; s < segments; s++) {
                int lacing = ogg[pos + 27 + s] & 0xFF;
                bodyLength += lacing;
                // A lacing value below 255 ends a packet, so counting those values counts packets.
                packets += lacing < 255 ? 1 : 0;
            }
            // The next page starts after the 27-byte header, the lacing table and the body it
            // describes.
            pos += 27 + segments + bodyLength;
        }
        assertEquals(ogg.length, pos);
        assertEquals(2 + 300, packets); // OpusHead, OpusTags and the frames
    }
}
