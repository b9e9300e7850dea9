/*
 * Byte-array buffer ordered by unsigned lexicographic comparison through HBase Bytes.compareTo,
 * equal by content and hashed with Arrays.hashCode, so it can serve as a key in the sorted stores.
 * Subclasses cut pieces out with subBuffer, which copies the range.
 */
package org.miteto.diskstorage.util;

import java.util.Arrays;

import org.apache.hadoop.hbase.util.Bytes;
import org.miteto.diskstorage.ReadBuffer;
import org.miteto.diskstorage.StaticBuffer;

public class StaticArrayBuffer implements StaticBuffer {

    private final byte[] array;

    public StaticArrayBuffer(byte[] array) {
        // Keeps the given array without copying it.
        this.array = array;
    }

    @Override
    public int length() {
        return array.length;
    }

    @Override
    public byte getByte(int position) {
        return array[position];
    }

    @Override
    public <T> T as(Factory<T> factory) {
        // Passes the whole array to the factory; ARRAY_FACTORY returns a fresh copy of it.
        return factory.get(array, 0, array.length);
    }

    @Override
    public ReadBuffer asReadBuffer() {
        return new ReadArrayBuffer(array);
    }

    protected StaticBuffer subBuffer(int from, int to) {
        return new StaticArrayBuffer(Arrays.copyOfRange(array, from, to));
    }

    @Override
    public int compareTo(StaticBuffer other) {
        return Bytes.compareTo(array, other.as(ARRAY_FACTORY));
    }

    @Override
    public boolean equals(Object other) {
        // Any StaticBuffer with the same bytes counts as equal, not only instances of this class.
        return other instanceof StaticBuffer && compareTo((StaticBuffer) other) == 0;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(array);
    }

    @Override
    public String toString() {
        return Bytes.toHex(array);
    }
}
