package org.miteto.diskstorage;

/**
 * Reads bytes in order from a position that moves forward with each read.
 */
public interface ReadBuffer {

    int getPosition();

    void movePositionTo(int position);

    byte getByte();

    /**
     * Reads the next eight bytes as one long, moving the position on by eight.
     */
    long getLong();

    byte[] getBytes(int length);
}
