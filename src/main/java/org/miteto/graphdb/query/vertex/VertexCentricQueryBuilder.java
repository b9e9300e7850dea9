package org.miteto.graphdb.query.vertex;

import java.util.List;

import org.miteto.core.MiteToEdge;
import org.miteto.core.MiteToVertexProperty;
import org.miteto.graphdb.internal.RelationCategory;
import org.miteto.graphdb.relations.StandardRelation;
import org.miteto.graphdb.transaction.StandardMiteToTx;
import org.miteto.graphdb.vertices.CacheVertex;

/**
 * A query on one vertex's relations, answered through the vertex: its cached slices first, then
 * the store, then the transaction's own changes.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class VertexCentricQueryBuilder extends BaseVertexCentricQueryBuilder<VertexCentricQueryBuilder> {

    private final CacheVertex vertex;

    public VertexCentricQueryBuilder(StandardMiteToTx tx, CacheVertex vertex) {
        super(tx);
        this.vertex = vertex;
    }

    public List<MiteToEdge> edgesCache() {
        // The raw cast checks no element. A relation of the wrong kind would fail only when the
        // caller reads it.
        return (List) relations(RelationCategory.EDGE);
    }

    public List<MiteToVertexProperty> propertiesCache() {
        return (List) relations(RelationCategory.PROPERTY);
    }

    public List<StandardRelation> relations(RelationCategory category) {
        // The builder's limit caps the merged list over all slices, not each slice.
        return tx.relations(vertex, slices(category), getLimit());
    }
}
