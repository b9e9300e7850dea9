/*
 * An entry stored as one array, column bytes followed by value bytes; valuePosition marks the
 * split. getColumn and getValue copy out each part, so 5 bytes with valuePosition 3 give a 3-byte
 * column and a 2-byte value.
 */
package org.miteto.diskstorage.util;

import org.miteto.diskstorage.Entry;
import org.miteto.diskstorage.StaticBuffer;

public class StaticArrayEntry extends StaticArrayBuffer implements Entry {

    private final int valuePosition;

    public StaticArrayEntry(StaticBuffer buffer, int valuePosition) {
        super(buffer.as(ARRAY_FACTORY));
        this.valuePosition = valuePosition;
    }

    @Override
    public int getValuePosition() {
        return valuePosition;
    }

    @Override
    public StaticBuffer getColumn() {
        return subBuffer(0, valuePosition);
    }

    @Override
    public StaticBuffer getValue() {
        return subBuffer(valuePosition, length());
    }
}
