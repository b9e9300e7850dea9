/*
 * Column range of a store read plus a limit taken from BaseQuery. setLimit returns the same query
 * so calls chain, while updateLimit returns a changed copy. Equality and hash cover both bounds
 * and the limit.
 */
package org.miteto.diskstorage.keycolumnvalue;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.miteto.diskstorage.StaticBuffer;
import org.miteto.graphdb.query.BackendQuery;
import org.miteto.graphdb.query.BaseQuery;

/**
 * The columns from sliceStart (inclusive) to sliceEnd (exclusive), at most limit of them.
 */
public class SliceQuery extends BaseQuery implements BackendQuery<SliceQuery> {

    private final StaticBuffer sliceStart;
    private final StaticBuffer sliceEnd;

    public SliceQuery(StaticBuffer sliceStart, StaticBuffer sliceEnd) {
        this.sliceStart = sliceStart;
        this.sliceEnd = sliceEnd;
    }

    /**
     * Copy constructor: it takes over both bound references and the limit.
     */
    public SliceQuery(SliceQuery query) {
        this(query.getSliceStart(), query.getSliceEnd());
        setLimit(query.getLimit());
    }

    public StaticBuffer getSliceStart() {
        return sliceStart;
    }

    public StaticBuffer getSliceEnd() {
        return sliceEnd;
    }

    public boolean contains(StaticBuffer column) {
        // These are the same bounds the store reads use. For example, start 0x01 and end 0x03
        // contain 0x01 and 0x02FF but not 0x03, because bytes compare unsigned and
        // lexicographically.
        return sliceStart.compareTo(column) <= 0 && sliceEnd.compareTo(column) > 0;
    }

    public boolean subsumes(SliceQuery other) {
        // True when other's range lies inside this one and other's limit is no larger than this
        // one's.
        return sliceStart.compareTo(other.sliceStart) <= 0 && sliceEnd.compareTo(other.sliceEnd) >= 0 && getLimit() >= other.getLimit();
    }

    @Override
    public SliceQuery setLimit(int limit) {
        super.setLimit(limit);
        return this;
    }

    @Override
    public SliceQuery updateLimit(int newLimit) {
        // Works on a copy, so this query keeps its own limit.
        return new SliceQuery(this).setLimit(newLimit);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(sliceStart).append(sliceEnd).append(getLimit()).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SliceQuery)) return false;
        SliceQuery oth = (SliceQuery) other;
        // The bound buffers compare by content.
        return sliceStart.equals(oth.sliceStart) && sliceEnd.equals(oth.sliceEnd) && getLimit() == oth.getLimit();
    }

    @Override
    public String toString() {
        return String.format("SliceQuery(start: %s, end: %s, limit:%d)", sliceStart, sliceEnd, getLimit());
    }
}
