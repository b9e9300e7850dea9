/*
 * Describes a row-range read under one key. setKey prefixes the key bytes to rowStart and rowEnd
 * to form startKey and endKey, so those getters return null until setKey has run. The query also
 * carries an optional slice query, a multiplicity and a list of property conditions. A limit of
 * Integer.MAX_VALUE is replaced by the configured SUPPRNODE_EDGE_THRESHOLD.
 */
package org.miteto.diskstorage.keycolumnvalue;

import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.miteto.core.Multiplicity;
import org.miteto.diskstorage.StaticBuffer;
import org.miteto.diskstorage.configuration.Configuration;
import org.miteto.graphdb.configuration.GraphDatabaseConfiguration;
import org.miteto.graphdb.query.BackendQuery;
import org.miteto.graphdb.query.BaseQuery;
import org.miteto.graphdb.query.condition.PropertyCondition;

public class RowQuery extends BaseQuery implements BackendQuery<RowQuery> {

    private static Configuration gdbConf = GraphDatabaseConfiguration.getConf();

    /**
     * Read once, when the class is first loaded, from the global graph configuration.
     */
    private static int edgeNumberLimit = gdbConf.get(GraphDatabaseConfiguration.SUPPRNODE_EDGE_THRESHOLD);

    private Multiplicity multiplicity;

    private StaticBuffer rowStart;
    private StaticBuffer rowEnd;
    private SliceQuery sliceQuery;
    private StaticBuffer key;
    private byte[] startKey;
    private byte[] endKey;

    private List<PropertyCondition> constraints;

    public RowQuery(StaticBuffer rowStart, StaticBuffer rowEnd) {
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;
    }

    public List<PropertyCondition> getConstraints() {
        return constraints;
    }

    public void setConstraints(List<PropertyCondition> constraints) {
        this.constraints = constraints;
    }

    public Multiplicity getMultiplicity() {
        return multiplicity;
    }

    public RowQuery setMultiplicity(Multiplicity multiplicity) {
        this.multiplicity = multiplicity;
        return this;
    }

    public StaticBuffer getRowStart() {
        return rowStart;
    }

    public StaticBuffer getRowEnd() {
        return rowEnd;
    }

    public byte[] getStartKey() {
        return startKey;
    }

    public byte[] getEndKey() {
        return endKey;
    }

    public StaticBuffer getKey() {
        return key;
    }

    /**
     * rowStart and rowEnd must be non-null. For example, key bytes 01 02 and rowStart 00 give
     * startKey 01 02 00.
     */
    public void setKey(StaticBuffer key) {
        this.key = key;
        byte[] keyPrefix = key.as(StaticBuffer.ARRAY_FACTORY);
        this.startKey = Bytes.add(keyPrefix, rowStart.as(StaticBuffer.ARRAY_FACTORY));
        this.endKey = Bytes.add(keyPrefix, rowEnd.as(StaticBuffer.ARRAY_FACTORY));
    }

    public void setSliceQuery(SliceQuery sliceQuery) {
        this.sliceQuery = sliceQuery;
    }

    public SliceQuery getSliceQuery() {
        return sliceQuery;
    }

    @Override
    public RowQuery setLimit(int limit) {
        // With a threshold of 10000, setLimit(Integer.MAX_VALUE) stores 10000; any other value is
        // passed through unchanged.
        if (limit == Integer.MAX_VALUE) {
            super.setLimit(edgeNumberLimit);
        } else {
            super.setLimit(limit);
        }
        return this;
    }

    @Override
    public RowQuery updateLimit(int newLimit) {
        // Unlike a copying update, this changes and returns this same query.
        return setLimit(newLimit);
    }

}
