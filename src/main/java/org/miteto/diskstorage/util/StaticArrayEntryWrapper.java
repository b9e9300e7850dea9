/*
 * Adds a changeable hotKey flag to a static array entry; the buffer and value position go to the
 * parent unchanged.
 */
package org.miteto.diskstorage.util;

import org.miteto.diskstorage.StaticBuffer;

public class StaticArrayEntryWrapper extends StaticArrayEntry {

    private boolean hotKey;

    public StaticArrayEntryWrapper(StaticBuffer buffer, int valuePosition, boolean hotKey) {
        super(buffer, valuePosition);
        this.hotKey = hotKey;
    }


    public boolean isHotKey() {
        return hotKey;
    }

    public void setHotKey(boolean hotKey) {
        this.hotKey = hotKey;
    }
}
