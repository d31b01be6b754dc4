/*
 * Builds a byte sequence by appending primitives, byte arrays and length-prefixed UTF-8 strings
 * into a growable ByteBuffer, big-endian unless another order is given. Every write calls ensure
 * first, which swaps in a larger buffer through grow when space runs short; toByteBufferFlip and
 * toByteArray expose the bytes written so far without moving the writer, and reset rewinds it for
 * reuse.
 */
package com.ixtefen.android.vodka.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class ByteBufferWriter {
    private final ByteOrder order;
    private final boolean direct;

    private ByteBuffer bb;

    public ByteBufferWriter(int initialCapacity) {
        this(initialCapacity, ByteOrder.BIG_ENDIAN, false);
    }

    public ByteBufferWriter(int initialCapacity, ByteOrder order, boolean direct) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("initialCapacity < 0");
        }
        this.order = order != null ? order : ByteOrder.BIG_ENDIAN;
        this.direct = direct;
        // A capacity of 0 is allowed; the first write then grows the buffer to at least 64 bytes.
        this.bb = alloc(Math.max(initialCapacity, 0)).order(this.order);
    }

    public int position() {
        return bb.position();
    }

    public int capacity() {
        return bb.capacity();
    }

    public int remaining() {
        return bb.remaining();
    }

    /**
     * Guarantees n more bytes fit at the current position, reallocating only when the remaining
     * space is smaller.
     */
    public ByteBufferWriter ensure(int n) {
        if (n < 0) {
            throw new IllegalArgumentException("n < 0");
        }
        if (bb.remaining() >= n) {
            return this;
        }
        grow(n);
        return this;
    }

    public ByteBufferWriter writeByte(int v) {
        ensure(1);
        bb.put((byte) v);
        return this;
    }

    public ByteBufferWriter writeBytes(byte[] src) {
        if (src == null) {
            throw new NullPointerException("src");
        }
        ensure(src.length);
        bb.put(src);
        return this;
    }

    public ByteBufferWriter writeBytes(byte[] src, int offset, int length) {
        if (src == null) {
            throw new NullPointerException("src");
        }
        if (offset < 0 || length < 0 || offset + length > src.length) {
            throw new IndexOutOfBoundsException();
        }
        ensure(length);
        bb.put(src, offset, length);
        return this;
    }

    public ByteBufferWriter writeShort(int v) {
        ensure(2);
        bb.putShort((short) v);
        return this;
    }

    public ByteBufferWriter writeInt(int v) {
        ensure(4);
        bb.putInt(v);
        return this;
    }

    public ByteBufferWriter writeUnsignedInt(long v) {
        ensure(4);
        // Only the low 32 bits are kept, so 0xFFFFFFFF is stored as the bytes FF FF FF FF, the
        // same as writeInt(-1).
        bb.putInt((int) (v & 0xFFFFFFFFL));
        return this;
    }

    public ByteBufferWriter writeLong(long v) {
        ensure(8);
        bb.putLong(v);
        return this;
    }

    public ByteBufferWriter writeStringUtf8(String s) {
        return writeString(s, StandardCharsets.UTF_8);
    }

    public ByteBufferWriter writeString(String s, Charset charset) {
        if (s == null) {
            throw new NullPointerException("s");
        }
        if (charset == null) {
            throw new NullPointerException("charset");
        }
        byte[] bytes = s.getBytes(charset);
        writeBytes(bytes);
        return this;
    }

    public ByteBufferWriter writeStringUtf8WithU16Len(String s) {
        if (s == null) {
            throw new NullPointerException("s");
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // The prefix is the encoded byte count, capped at 65535; checking before any write leaves
        // nothing half-written when the string is too long.
        if (bytes.length > 0xFFFF) {
            throw new IllegalArgumentException("string too long for u16 length: " + bytes.length);
        }
        writeShort(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public ByteBufferWriter writeStringUtf8WithU32Len(String s) {
        if (s == null) {
            throw new NullPointerException("s");
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeUnsignedInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public ByteBufferWriter reset() {
        // clear rewinds the position to 0 and keeps the current, possibly grown, capacity; old
        // bytes stay until later writes overwrite them.
        bb.clear();
        return this;
    }

    public ByteBuffer toByteBufferFlip() {
        // Flipping a duplicate sets its limit to the write position and its position to 0,
        // exposing exactly the written bytes while the writer keeps its place.
        ByteBuffer out = bb.duplicate().order(order);
        out.flip();
        return out;
    }

    public byte[] toByteArray() {
        ByteBuffer out = toByteBufferFlip();
        byte[] buf = new byte[out.remaining()];
        out.get(buf);
        return buf;
    }

    /**
     * grow replaces this buffer, so a reference held across later writes may not be the one being
     * written.
     */
    public ByteBuffer internalBuffer() {
        return bb;
    }

    private ByteBuffer alloc(int capacity) {
        return direct ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
    }

    private void grow(int minExtra) {
        int pos = bb.position();
        int cap = bb.capacity();
        int need = pos + minExtra;
        // Growth is 1.5 times the old capacity, raised to the exact need or to 64: capacity 100 at
        // position 90 needing 20 gives need 110 and new capacity 150, while capacity 0 needing 4
        // gives 64.
        int newCap = cap + (cap >> 1);
        if (newCap < need) {
            newCap = need;
        }
        if (newCap < 64) {
            newCap = 64;
        }
        ByteBuffer nb = alloc(newCap).order(order);
        ByteBuffer oldFlipped = bb.duplicate();
        // Only bytes 0 up to the old position are copied; the position is then set back to pos so
        // writing resumes right after them.
        oldFlipped.flip();
        nb.put(oldFlipped);
        bb = nb;
        bb.position(pos);
    }
}
