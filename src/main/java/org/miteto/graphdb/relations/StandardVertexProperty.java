/*
 * Represents a property held by one vertex, stored as a relation whose type is the property key.
 * Its key and its label are both the type name, and its value is fixed at construction. The
 * transaction writes it as one row at position 0. Meta-properties come from StandardRelation's
 * property map.
 */
package org.miteto.graphdb.relations;

import org.apache.tinkerpop.gremlin.structure.util.StringFactory;
import org.miteto.core.MiteToVertexProperty;
import org.miteto.graphdb.internal.InternalRelationType;
import org.miteto.graphdb.transaction.StandardMiteToTx;
import org.miteto.graphdb.vertices.CacheVertex;

public class StandardVertexProperty<V> extends StandardRelation implements MiteToVertexProperty<V> {

    private final CacheVertex vertex;
    private final V value;

    public StandardVertexProperty(StandardMiteToTx tx, long id, InternalRelationType type, CacheVertex vertex, V value) {
        super(tx, id, type);
        this.vertex = vertex;
        this.value = value;
    }

    @Override
    public boolean isEdge() {
        return false;
    }

    @Override
    public CacheVertex getVertex(int position) {
        // A vertex property has only one end, so the position is ignored.
        return vertex;
    }

    @Override
    public CacheVertex element() {
        return vertex;
    }

    @Override
    public String key() {
        return getType().name();
    }

    @Override
    public V value() {
        return value;
    }

    @Override
    public boolean isPresent() {
        return true;
    }

    @Override
    public String label() {
        return key();
    }

    @Override
    public String toString() {
        return StringFactory.propertyString(this);
    }
}
