/*
 * Reads primitives, byte arrays and length-prefixed UTF-8 strings in sequence from a private view
 * of a ByteBuffer, big-endian unless another order is given. Each read checks the remaining byte
 * count through ensureRemaining first, so a short buffer fails with IllegalArgumentException
 * before the cursor moves.
 */
package com.ixtefen.android.vodka.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class ByteBufferReader {
    private final ByteBuffer bb;

    public ByteBufferReader(ByteBuffer src) {
        this(src, ByteOrder.BIG_ENDIAN);
    }

    public ByteBufferReader(ByteBuffer src, ByteOrder order) {
        if (src == null) {
            throw new NullPointerException("src");
        }
        // duplicate gives this reader its own position, limit and byte order while sharing the
        // source's content, so reads never move the caller's buffer position.
        this.bb = src.duplicate().order(order);
    }

    public int remaining() {
        return bb.remaining();
    }

    public int position() {
        return bb.position();
    }

    public void position(int newPosition) {
        bb.position(newPosition);
    }

    public void skip(int n) {
        ensureRemaining(n);
        bb.position(bb.position() + n);
    }

    public byte readByte() {
        ensureRemaining(1);
        return bb.get();
    }

    public int readUnsignedByte() {
        // Masking widens without sign extension, so byte 0xFF (-1) becomes 255.
        return readByte() & 0xFF;
    }

    public short readShort() {
        ensureRemaining(2);
        return bb.getShort();
    }

    public int readUnsignedShort() {
        return readShort() & 0xFFFF;
    }

    public int readInt() {
        ensureRemaining(4);
        return bb.getInt();
    }

    public long readUnsignedInt() {
        return ((long) readInt()) & 0xFFFFFFFFL;
    }

    public long readLong() {
        ensureRemaining(8);
        return bb.getLong();
    }

    public byte[] readBytes(int len) {
        if (len < 0) {
            throw new IllegalArgumentException("len < 0");
        }
        ensureRemaining(len);
        byte[] out = new byte[len];
        bb.get(out);
        return out;
    }

    public byte[] readRemainingBytes() {
        return readBytes(bb.remaining());
    }

    public String readStringUtf8(int len) {
        return readString(len, StandardCharsets.UTF_8);
    }

    public String readString(int len, Charset charset) {
        if (charset == null) {
            throw new NullPointerException("charset");
        }
        byte[] bytes = readBytes(len);
        return new String(bytes, charset);
    }

    public String readStringUtf8WithU16Len() {
        // The prefix counts UTF-8 bytes, not characters; a prefix of 5 followed by only 3 bytes
        // throws from ensureRemaining after the prefix has already been consumed.
        int len = readUnsignedShort();
        return readStringUtf8(len);
    }

    public String readStringUtf8WithU32Len() {
        long lenLong = readUnsignedInt();
        // Values above Integer.MAX_VALUE cannot size a Java array, so they are rejected instead of
        // being cast to a negative length.
        if (lenLong > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("string too large: " + lenLong);
        }
        return readStringUtf8((int) lenLong);
    }

    public ByteBuffer sliceRemaining() {
        // Returns the unread bytes from the current position to the limit without advancing this
        // reader.
        return bb.slice().asReadOnlyBuffer();
    }

    private void ensureRemaining(int n) {
        if (bb.remaining() < n) {
            throw new IllegalArgumentException("Not enough bytes. need=" + n + ", remaining=" + bb.remaining());
        }
    }
}
