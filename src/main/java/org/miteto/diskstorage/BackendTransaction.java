/*
 * Gives one transaction reads of two in-memory stores plus a queue of writes. Edge-store row keys
 * are an 8-byte vertex key followed by a column; edge reads slice those rows and strip the vertex
 * key. Index-store reads slice the column map of each key. mutateEdge and mutateIndex queue
 * closures that run only on commit, in the order they were queued, while the edge store's monitor
 * is held, and rollback drops the queue. Reads go straight to the stores, so they never see this
 * transaction's own queued writes.
 */
package org.miteto.diskstorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.hadoop.hbase.util.Bytes;
import org.miteto.diskstorage.keycolumnvalue.RowQuery;
import org.miteto.diskstorage.keycolumnvalue.SliceQuery;
import org.miteto.diskstorage.util.StaticArrayBuffer;
import org.miteto.diskstorage.util.StaticArrayEntry;

/**
 * A transaction's view of the edge store (row key = vertex key + column) and the index store (key
 * -> columns); its mutations are queued and applied in order on commit.
 */
public class BackendTransaction {

    /**
     * Length of the vertex-key prefix of every edge-store row key; edge reads strip it to leave
     * only the column.
     */
    private static final int VERTEX_KEY_LENGTH = 8;

    private final NavigableMap<StaticBuffer, StaticBuffer> edgeStore;
    private final Map<StaticBuffer, NavigableMap<StaticBuffer, StaticBuffer>> indexStore;
    /**
     * Pending writes; commit runs them in insertion order.
     */
    private final List<Runnable> mutations = new ArrayList<>();

    public BackendTransaction(NavigableMap<StaticBuffer, StaticBuffer> edgeStore, Map<StaticBuffer, NavigableMap<StaticBuffer, StaticBuffer>> indexStore) {
        this.edgeStore = edgeStore;
        this.indexStore = indexStore;
    }

    /**
     * The rows of one vertex in the slice, as entries of column and value.
     */
    public EntryList edgeStoreQuery(StaticBuffer key, SliceQuery slice) {
        // The row query pairs the vertex key with the slice bounds. Its start and end keys become
        // the subMap bounds below, start inclusive and end exclusive, matching SliceQuery's column
        // range.
        RowQuery query = new RowQuery(slice.getSliceStart(), slice.getSliceEnd());
        query.setKey(key);
        query.setLimit(slice.getLimit());
        NavigableMap<StaticBuffer, StaticBuffer> rows = edgeStore.subMap(new StaticArrayBuffer(query.getStartKey()), true, new StaticArrayBuffer(query.getEndKey()), false);
        // Skipping VERTEX_KEY_LENGTH bytes leaves only the column part in each returned entry.
        return entries(rows, query.getLimit(), VERTEX_KEY_LENGTH);
    }

    /**
     * A key with no map in the index store gets no result entry at all. A key that is present but
     * has no column in the slice maps to an empty EntryList.
     */
    public Map<StaticBuffer, EntryList> indexMultiQuery(List<StaticBuffer> keys, SliceQuery slice) {
        Map<StaticBuffer, EntryList> result = new HashMap<>();
        for (StaticBuffer key : keys) {
            NavigableMap<StaticBuffer, StaticBuffer> columns = indexStore.get(key);
            if (columns != null) {
                // Index columns carry no prefix, so nothing is skipped.
                result.put(key, entries(columns.subMap(slice.getSliceStart(), true, slice.getSliceEnd(), false), slice.getLimit(), 0));
            }
        }
        return result;
    }

    /**
     * Walks the rows in key order and stops once limit entries exist, so a limit of zero or less
     * yields an empty list. For example, a row key of 8 vertex bytes plus 3 column bytes with a
     * 2-byte value gives a 5-byte entry whose value starts at position 3.
     */
    private static EntryList entries(NavigableMap<StaticBuffer, StaticBuffer> rows, int limit, int skip) {
        EntryList entries = new EntryList();
        for (Map.Entry<StaticBuffer, StaticBuffer> row : rows.entrySet()) {
            if (entries.size() >= limit) {
                break;
            }
            StaticBuffer column = column(row.getKey(), skip);
            entries.add(new StaticArrayEntry(new StaticArrayBuffer(Bytes.add(column.as(StaticBuffer.ARRAY_FACTORY), row.getValue().as(StaticBuffer.ARRAY_FACTORY))), column.length()));
        }
        return entries;
    }

    /**
     * The key without its first skip bytes.
     */
    public static StaticBuffer column(StaticBuffer key, int skip) {
        byte[] bytes = key.as(StaticBuffer.ARRAY_FACTORY);
        // A skip larger than the key length makes copyOfRange throw, because its start would lie
        // past the end.
        return new StaticArrayBuffer(Arrays.copyOfRange(bytes, skip, bytes.length));
    }

    /**
     * The keys of the vertices that have a column in the slice.
     */
    public List<StaticBuffer> getKeys(SliceQuery slice) {
        // The linked set keeps first-seen order, which follows the sorted edge store, and drops
        // repeats when a vertex has several matching columns.
        Set<StaticBuffer> keys = new LinkedHashSet<>();
        for (StaticBuffer row : edgeStore.keySet()) {
            if (slice.contains(column(row, VERTEX_KEY_LENGTH))) {
                // The first 8 bytes of the row key are the vertex key.
                keys.add(new StaticArrayBuffer(Arrays.copyOf(row.as(StaticBuffer.ARRAY_FACTORY), VERTEX_KEY_LENGTH)));
            }
        }
        return new ArrayList<>(keys);
    }

    /**
     * Queues writing a row, or deleting it when value is null.
     */
    public void mutateEdge(StaticBuffer key, StaticBuffer value) {
        // The key and value are captured now and written only at commit.
        mutations.add(() -> {
            if (value == null) edgeStore.remove(key);
            else edgeStore.put(key, value);
        });
    }

    public void mutateIndex(StaticBuffer key, StaticBuffer column, StaticBuffer value) {
        mutations.add(() -> {
            // An index key seen for the first time gets a new sorted column map, even when the
            // queued write is a delete.
            NavigableMap<StaticBuffer, StaticBuffer> columns = indexStore.computeIfAbsent(key, k -> new ConcurrentSkipListMap<>());
            if (value == null) columns.remove(column);
            else columns.put(column, value);
        });
    }

    public void commit() {
        // Writes apply under the edge store's monitor, so commits that lock the same map do not
        // interleave their writes.
        synchronized (edgeStore) {
            mutations.forEach(Runnable::run);
        }
        // Clearing after the run means a second commit does not repeat the writes.
        mutations.clear();
    }

    public void rollback() {
        // The stores are untouched, since nothing in the queue has been applied yet.
        mutations.clear();
    }
}
