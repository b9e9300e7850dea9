/*
 * Wraps a key-list query so that many index keys can be read in one backend call under a single
 * limit. updateLimit returns a new wrapper around the same key-list query with a new limit.
 * execute builds a fresh slice query from the stored query and the current limit, then sends it
 * with the query's keys to the transaction's index multi-query. Equality, hashing and the text
 * form all combine the wrapped query with the limit.
 */
package org.miteto.graphdb.query.graph;

import com.google.common.base.Preconditions;

import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.miteto.diskstorage.BackendTransaction;
import org.miteto.diskstorage.EntryList;
import org.miteto.diskstorage.StaticBuffer;
import org.miteto.diskstorage.keycolumnvalue.KeyListQuery;
import org.miteto.diskstorage.keycolumnvalue.SliceQuery;
import org.miteto.graphdb.query.BackendQuery;
import org.miteto.graphdb.query.BaseQuery;

/**
 * No cache is implemented in the class
 *
 */
public class MultiKeyGraphWriterSliceQuery extends BaseQuery implements BackendQuery<MultiKeyGraphWriterSliceQuery>{

    private final KeyListQuery query;

    public MultiKeyGraphWriterSliceQuery(KeyListQuery query) {
        Preconditions.checkNotNull(query);
        this.query = query;
    }

    @Override
    public MultiKeyGraphWriterSliceQuery updateLimit(int newLimit) {
        // Only the limit differs; the wrapped key-list query is shared with this instance.
        MultiKeyGraphWriterSliceQuery newQuery = new MultiKeyGraphWriterSliceQuery(query);
        newQuery.setLimit(newLimit);
        return newQuery;
    }

    public Map<StaticBuffer, EntryList> execute(BackendTransaction tx) {
        // The slice query is rebuilt on each call, so a limit change before execute takes effect.
        SliceQuery sliceQuery = new SliceQuery(query);
        sliceQuery.setLimit(getLimit());
        return tx.indexMultiQuery(query.getKeys(), sliceQuery);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal queries get equal hash
        // codes.
        return new HashCodeBuilder().append(query).append(getLimit()).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if(this==other) return true;
        else if(other==null) return false;
        else if(!getClass().isInstance(other)) return false;
        MultiKeyGraphWriterSliceQuery oth = (MultiKeyGraphWriterSliceQuery)other;
        return getLimit()==oth.getLimit() && query.equals(oth.query);
    }

    @Override
    public String toString() {
        return "multiKSQ[" + query + "]@" + getLimit();
    }

}
