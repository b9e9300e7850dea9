package org.miteto.diskstorage;

import java.util.Arrays;

/**
 * Immutable bytes; compared unsigned, byte by byte, and equal by content.
 */
public interface StaticBuffer extends Comparable<StaticBuffer> {

    /**
     * Copies the range, so a caller may change the returned array without changing the buffer.
     */
    Factory<byte[]> ARRAY_FACTORY = (array, offset, limit) -> Arrays.copyOfRange(array, offset, limit);

    int length();

    byte getByte(int position);

    <T> T as(Factory<T> factory);

    ReadBuffer asReadBuffer();

    interface Factory<T> {
        /**
         * limit is the exclusive end index, not a length.
         */
        T get(byte[] array, int offset, int limit);
    }
}
