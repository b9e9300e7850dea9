/*
 * Growable byte writer: values are appended at position, and the static-buffer getters copy out
 * only the bytes written so far.
 */
package org.miteto.diskstorage.util;

import java.util.Arrays;

import org.apache.hadoop.hbase.util.Bytes;
import org.miteto.diskstorage.StaticBuffer;

/**
 * Appends bytes, growing past its initial capacity when needed.
 */
public class WriteByteBuffer {

    private byte[] buffer;
    private int position = 0;

    public WriteByteBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    public WriteByteBuffer putByte(byte value) {
        if (position == buffer.length) {
            // Grows to twice the length plus 8, so even a zero-capacity buffer can grow: 0 becomes
            // 8, then 24.
            buffer = Arrays.copyOf(buffer, position * 2 + 8);
        }
        buffer[position++] = value;
        return this;
    }

    public WriteByteBuffer putBytes(byte[] values) {
        for (byte value : values) {
            putByte(value);
        }
        return this;
    }

    public WriteByteBuffer putLong(long value) {
        // Bytes.toBytes writes the long as eight big-endian bytes.
        return putBytes(Bytes.toBytes(value));
    }

    public int getPosition() {
        return position;
    }

    public StaticBuffer getStaticBuffer() {
        return new StaticArrayBuffer(Arrays.copyOf(buffer, position));
    }

    /**
     * A copy in which the bytes from position from up to to are inverted.
     */
    public StaticBuffer getStaticBufferFlipBytes(int from, int to) {
        // Inverting each byte reverses unsigned order over that range. For example, 0x02 becomes
        // 0xFD and 0x05 becomes 0xFA, so 0x02 < 0x05 turns into 0xFD > 0xFA.
        byte[] copy = Arrays.copyOf(buffer, position);
        for (int i = from; i < to; i++) {
            copy[i] = (byte) ~copy[i];
        }
        return new StaticArrayBuffer(copy);
    }
}
