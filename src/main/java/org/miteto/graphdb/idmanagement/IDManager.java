package org.miteto.graphdb.idmanagement;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Hands out the ids of vertices and relations and writes an id as its 8-byte key.
 */
public class IDManager {

    private final AtomicLong counter = new AtomicLong();

    public long nextId() {
        // Increments before returning, so the first id is 1 and 0 is never handed out.
        return counter.incrementAndGet();
    }

    public byte[] getByte(long id) {
        // 8 bytes, big-endian, so non-negative ids sort by byte order as they do numerically.
        return Bytes.toBytes(id);
    }
}
