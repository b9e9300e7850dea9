/*
 * Turns HBase results into storage entries. Each Result becomes one Entry: the row key minus its
 * first 8 bytes, then each column qualifier followed by its newest value, with the value position
 * just after the row-key part. Results come either from a live ResultScanner, which close
 * releases, or from an already fetched list. EMPTY_ITER yields nothing, and toEntryList drains any
 * iterator into a list.
 */
package org.miteto.diskstorage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.miteto.diskstorage.util.StaticArrayEntry;
import org.miteto.diskstorage.util.WriteByteBuffer;

public class EntryIter implements Iterator<Entry> {

    private byte[] columnFamilyBytes;
    private ResultScanner scanner;
    private Iterator<Result> resultIter;

    /**
     * Leaves every field null; EmptyIter uses this constructor and overrides both iterator
     * methods, so those fields are never read there.
     */
    public EntryIter() {

    }

    public EntryIter(ResultScanner scanner, byte[] columnFamilyBytes) {
        this.scanner = scanner;
        this.resultIter = this.scanner.iterator();
        this.columnFamilyBytes = columnFamilyBytes;
    }

    /**
     * No scanner is kept here, so close does nothing for a list-backed iterator.
     */
    public EntryIter(List<Result> results, byte[] columnFamilyBytes) {
        this.resultIter = results.iterator();
        this.columnFamilyBytes = columnFamilyBytes;
    }

    @Override
    public boolean hasNext() {
        return resultIter.hasNext();
    }

    @Override
    public Entry next() {
        Result result = resultIter.next();
        return convertResultToEntry(result);
    }

    private Entry convertResultToEntry(Result result) {
        NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> familyMap = result.getMap();
        // A Result without cells gives a null entry instead of an exception, and toEntryList keeps
        // that null in its list.
        if (familyMap == null) {
            return null;
        }
        // Only cells of the configured column family are read; cells of other families are
        // ignored.
        NavigableMap<byte[], NavigableMap<Long,byte[]>> columnMap = familyMap.get(columnFamilyBytes);

        // The buffer covers the full row key plus each qualifier and newest value. For example, a
        // 20-byte row with one 4-byte qualifier and a 6-byte value sizes it at 30 bytes.
        int bufferSize = result.getRow().length;
        for (Map.Entry<byte[], NavigableMap<Long,byte[]>> entry : columnMap.entrySet()) {
            bufferSize += entry.getKey().length;
            // The cell map keeps versions newest first, so firstEntry is the newest version.
            bufferSize += entry.getValue().firstEntry().getValue().length;
        }
        WriteByteBuffer out = new WriteByteBuffer(bufferSize);

        byte[] row = result.getRow();
        // the column part of the entry is the row key without its first 8 bytes
        byte[] column = Bytes.copy(row, 8, row.length - 8);
        out.putBytes(column);
        // Everything before this offset is the column part; the qualifier and value bytes start
        // here.
        int valuePosition = out.getPosition();
        for (Map.Entry<byte[], NavigableMap<Long,byte[]>> entry : columnMap.entrySet()) {
            out.putBytes(entry.getKey());
            out.putBytes(entry.getValue().firstEntry().getValue());
        }
        return new StaticArrayEntry(out.getStaticBuffer(), valuePosition);
    }


    public static final EmptyIter EMPTY_ITER = new EmptyIter();

    static class EmptyIter extends EntryIter {
        @Override
        public boolean hasNext() {
            return false;
        }
        @Override
        public Entry next() {
            return null;
        }

    }

    public static List<Entry> toEntryList(EntryIter entryIter) {
        List<Entry> entryList = new ArrayList<>();
        while (entryIter.hasNext()) {
            entryList.add(entryIter.next());
        }
        return entryList;
    }

    public void close() {
        if (scanner != null) {
            scanner.close();
        }
    }
}
