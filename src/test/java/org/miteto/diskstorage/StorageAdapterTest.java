/*
 * Checks two storage-layer pieces against HBase types. EntryIter turns scan results into Entry
 * objects, and RowQuery turns a slice into row-key bounds and caps its limit.
 */
package org.miteto.diskstorage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.jupiter.api.Test;
import org.miteto.diskstorage.keycolumnvalue.RowQuery;
import org.miteto.diskstorage.util.StaticArrayBuffer;

class StorageAdapterTest {

    @Test
    void entryIterTakesColumnFromRowKeyAndNewestValues() {
        byte[] family = Bytes.toBytes("e");
        byte[] row = Bytes.toBytes("vertex01col");
        // Column "a" has two versions, at timestamps 200 and 100, beside one version of "b".
        Result result = Result.create(Arrays.asList(new KeyValue(row, family, Bytes.toBytes("a"), 200L, Bytes.toBytes("new")),
                new KeyValue(row, family, Bytes.toBytes("a"), 100L, Bytes.toBytes("old")),
                new KeyValue(row, family, Bytes.toBytes("b"), 1L, Bytes.toBytes("x"))));
        // EMPTY_RESULT is the second element, to see what an empty row turns into.
        List<Entry> entries = EntryIter.toEntryList(new EntryIter(Arrays.asList(result, Result.EMPTY_RESULT), family));
        // The column is the row key with its first 8 bytes ("vertex01", the width of a long vertex
        // id) stripped.
        assertEquals("col", Bytes.toString(entries.get(0).getColumn().as(StaticBuffer.ARRAY_FACTORY)));
        // The value joins each qualifier with its newest value: "a"+"new" then "b"+"x", dropping
        // the older "old".
        assertEquals("anewbx", Bytes.toString(entries.get(0).getValue().as(StaticBuffer.ARRAY_FACTORY)));
        // An empty Result yields a null entry rather than being skipped.
        assertNull(entries.get(1));
    }

    @Test
    void rowQueryPrefixesKeyAndCapsUnboundedLimit() {
        RowQuery query = new RowQuery(new StaticArrayBuffer(new byte[] {5}), new StaticArrayBuffer(new byte[] {6}));
        query.setKey(new StaticArrayBuffer(new byte[] {1, 2}));
        // Both bounds are the vertex key [1, 2] followed by the slice bound: [1, 2, 5] and [1, 2,
        // 6].
        assertArrayEquals(new byte[] {1, 2, 5}, query.getStartKey());
        assertArrayEquals(new byte[] {1, 2, 6}, query.getEndKey());
        // An unbounded limit is capped at 10000, while smaller limits pass through unchanged.
        assertEquals(10000, query.setLimit(Integer.MAX_VALUE).getLimit());
        assertEquals(7, query.setLimit(7).getLimit());
    }
}
