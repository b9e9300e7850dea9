/*
 * Sequential reader over a byte array; each get advances the position past the bytes it read.
 */
package org.miteto.diskstorage.util;

import java.util.Arrays;

import org.apache.hadoop.hbase.util.Bytes;
import org.miteto.diskstorage.ReadBuffer;

public class ReadArrayBuffer implements ReadBuffer {

    private final byte[] array;
    private int position = 0;

    public ReadArrayBuffer(byte[] array) {
        this.array = array;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void movePositionTo(int position) {
        this.position = position;
    }

    @Override
    public byte getByte() {
        // Returns the byte at the current position and then moves one past it.
        return array[position++];
    }

    @Override
    public long getLong() {
        // Reads the next eight bytes as a big-endian long through HBase Bytes.
        return Bytes.toLong(getBytes(Long.BYTES));
    }

    @Override
    public byte[] getBytes(int length) {
        // The position moves first, and then the range just passed is copied. For example, at
        // position 4, getBytes(8) returns bytes 4 to 11 and leaves the position at 12.
        position += length;
        return Arrays.copyOfRange(array, position - length, position);
    }
}
