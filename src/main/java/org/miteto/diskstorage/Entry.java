package org.miteto.diskstorage;

/**
 * A column followed by its value in one buffer; the value starts at getValuePosition.
 */
public interface Entry extends StaticBuffer {

    /**
     * Equals the column's length, so a 3-byte column puts the value at 3.
     */
    int getValuePosition();

    StaticBuffer getColumn();

    StaticBuffer getValue();
}
