/*
 * Extends a slice query with a list of row keys, so that one column range applies to every key.
 * The list is stored by reference: addKey changes the caller's list, and updateLimit builds a new
 * query over the same list. equals, hashCode and subsumes require equal key lists in addition to
 * the parent's slice checks.
 */
package org.miteto.diskstorage.keycolumnvalue;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.miteto.diskstorage.StaticBuffer;

public class KeyListQuery extends SliceQuery {

    private List<StaticBuffer> keys = null;

    public KeyListQuery(List<StaticBuffer> keys, StaticBuffer sliceStart, StaticBuffer sliceEnd) {
        super(sliceStart, sliceEnd);
        // A null list is rejected with a NullPointerException here.
        Preconditions.checkNotNull(keys);
        this.keys = keys;
        if (this.keys == null) {
            this.keys = new ArrayList<>();
        }
    }

    public KeyListQuery(List<StaticBuffer> keys, SliceQuery query) {
        super(query);
        Preconditions.checkNotNull(keys);
        this.keys = keys;
        if (this.keys == null) {
            this.keys = new ArrayList<>();
        }
    }

    public List<StaticBuffer> getKeys() {
        return keys;
    }

    public void addKey(StaticBuffer key) {
        keys.add(key);
    }


    @Override
    public KeyListQuery setLimit(int limit) {
        super.setLimit(limit);
        return this;
    }

    @Override
    public KeyListQuery updateLimit(int newLimit) {
        // The parent copy constructor carries over the slice bounds. The limit is set on the copy
        // only, so this query keeps its own limit.
        return new KeyListQuery(keys, this).setLimit(newLimit);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(keys).appendSuper(super.hashCode()).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        // other must be an instance of this object's runtime class.
        if (!getClass().isInstance(other)) return false;
        KeyListQuery oth = (KeyListQuery)other;
        return keys.equals(oth.keys) && super.equals(oth);
    }

    public boolean subsumes(KeyListQuery oth) {
        // Key lists must be equal, not merely overlapping, before the slice range is compared.
        return keys.equals(oth.keys) && super.subsumes(oth);
    }

    @Override
    public String toString() {
        return String.format("KeyListQuery(keySize: %s, start: %s, end: %s, limit:%d)", keys.size(), getSliceStart(), getSliceEnd(), getLimit());
    }
}
