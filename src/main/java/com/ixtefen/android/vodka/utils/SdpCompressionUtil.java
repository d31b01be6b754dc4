/*
 * Turns an SDP text into a protobuf session description and back, optionally as zlib-deflated
 * bytes carried as unwrapped base64. buildSessionDescription compresses through zlibCompress and
 * keeps the encoded form only when it is shorter, recording the choice in the sdpIsCompressed
 * flag. decodeSessionDescription reads that flag and runs zlibDecompress only for payloads marked
 * compressed. Both helpers treat the text as UTF-8, so a round trip restores the same string.
 */
package com.ixtefen.android.vodka.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import protocommon.Common;

import timber.log.Timber;

/**
 * Compresses/decompresses SDP strings using zlib + base64.
 */
public final class SdpCompressionUtil {

    private static final String TAG = "SdpCompressionUtil";
    /**
     * Chunk size for each deflate and inflate call; a 3000-byte result is gathered in three passes
     * of at most 1024 bytes.
     */
    private static final int BUFFER_SIZE = 1024;

    private SdpCompressionUtil() {
    }

    /**
     * Encode an SDP string for transport. Compresses only if the compressed
     * result is actually smaller than the original.
     */
    public static Common.RTCSessionDescription buildSessionDescription(
            Common.EVoiceService.SDP type, String sdp, boolean preferCompression) {
        Common.RTCSessionDescription.Builder builder =
                Common.RTCSessionDescription.newBuilder().setType(type);

        // Null and empty input both go out as an empty, uncompressed SDP, so a receiver never
        // inflates an empty payload.
        if (sdp == null || sdp.isEmpty()) {
            return builder.setSdp("").setSdpIsCompressed(false).build();
        }
        if (!preferCompression) {
            return builder.setSdp(sdp).setSdpIsCompressed(false).build();
        }

        try {
            byte[] compressed = zlibCompress(sdp);
            String encoded = Base64.encodeToString(compressed, Base64.NO_WRAP);
            // Lengths are compared in characters after base64, which grows bytes by a third: a
            // 2000-character SDP that deflates to 600 bytes becomes 800 characters and is sent
            // compressed, while a short SDP whose base64 comes out longer stays plain.
            if (encoded.length() < sdp.length()) {
                return builder.setSdp(encoded).setSdpIsCompressed(true).build();
            }
            return builder.setSdp(sdp).setSdpIsCompressed(false).build();
        } catch (RuntimeException | LinkageError t) {
            Timber.tag(TAG).w(t, "Failed to compress SDP, fallback to plain text");
            return builder.setSdp(sdp).setSdpIsCompressed(false).build();
        }
    }

    /**
     * Decode an SDP string from a protobuf RTCSessionDescription.
     * Handles both compressed and plain formats.
     */
    public static String decodeSessionDescription(Common.RTCSessionDescription value) {
        if (value == null) {
            return "";
        }
        String rawSdp = value.getSdp();
        // A missing or empty SDP, or one not flagged as compressed, is returned as is (null
        // becoming ""), so the flag alone decides whether inflating is tried.
        if (rawSdp == null || rawSdp.isEmpty() || !value.getSdpIsCompressed()) {
            return rawSdp != null ? rawSdp : "";
        }
        try {
            byte[] compressed = Base64.decode(rawSdp, Base64.NO_WRAP);
            return zlibDecompress(compressed);
        } catch (RuntimeException | LinkageError t) {
            throw new IllegalArgumentException("Failed to decode compressed SDP", t);
        }
    }

    private static byte[] zlibCompress(String input) {
        byte[] inputBytes = input.getBytes(StandardCharsets.UTF_8);
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
        deflater.setInput(inputBytes);
        deflater.finish();
        try (ByteArrayOutputStream output = new ByteArrayOutputStream(inputBytes.length)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            while (!deflater.finished()) {
                int written = deflater.deflate(buffer);
                if (written <= 0) {
                    break;
                }
                output.write(buffer, 0, written);
            }
            return output.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to compress SDP", e);
        } finally {
            // end() frees the native zlib state on every path, success or failure.
            deflater.end();
        }
    }

    private static String zlibDecompress(byte[] input) {
        Inflater inflater = new Inflater();
        inflater.setInput(input);
        try (ByteArrayOutputStream output = new ByteArrayOutputStream(input.length * 2)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            while (!inflater.finished()) {
                int read = inflater.inflate(buffer);
                if (read > 0) {
                    output.write(buffer, 0, read);
                } else if (inflater.needsInput() || inflater.needsDictionary()) {
                    throw new IllegalArgumentException("Compressed SDP stream ended unexpectedly");
                }
            }
            return output.toString(StandardCharsets.UTF_8.name());
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("Compressed SDP is not valid zlib data", e);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to decompress SDP", e);
        } finally {
            inflater.end();
        }
    }
}
