/*
 * Holds the four ids that name a relation and resolves them back to a relation object inside a
 * given transaction. Both finders go through find, which scans the out vertex's outgoing relations
 * of the stored type for the matching relation id, then casts the result to the requested
 * category. inVertexId is stored but plays no part in the lookup.
 */
package org.miteto.graphdb.relations;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.miteto.core.MiteToEdge;
import org.miteto.core.MiteToVertexProperty;
import org.miteto.graphdb.internal.RelationCategory;
import org.miteto.graphdb.transaction.StandardMiteToTx;
import org.miteto.graphdb.vertices.CacheVertex;

/**
 * Names a relation by its id, out vertex, type and in vertex (0 for a property).
 */
public class RelationIdentifier {

    private final long relationId;
    private final long outVertexId;
    private final long typeId;
    private final long inVertexId;

    public RelationIdentifier(long relationId, long outVertexId, long typeId, long inVertexId) {
        this.relationId = relationId;
        this.outVertexId = outVertexId;
        this.typeId = typeId;
        this.inVertexId = inVertexId;
    }

    public MiteToEdge findEdge(StandardMiteToTx tx) {
        return (MiteToEdge) find(tx, RelationCategory.EDGE);
    }

    public MiteToVertexProperty<?> findProperty(StandardMiteToTx tx) {
        return (MiteToVertexProperty<?>) find(tx, RelationCategory.PROPERTY);
    }

    /**
     * Looks the relation up among the out vertex's relations of its type; null when gone.
     */
    private StandardRelation find(StandardMiteToTx tx, RelationCategory category) {
        // getVertex returns null for a vertex whose exists() is false, so a relation whose out
        // vertex is gone yields null.
        CacheVertex vertex = (CacheVertex) tx.getVertex(outVertexId);
        if (vertex == null) {
            return null;
        }
        // Narrowing the scan to OUT and the stored type keeps it to this vertex's relations of
        // that type. It is a linear scan, so its cost grows with their number.
        for (StandardRelation relation : vertex.query().direction(Direction.OUT).type(tx.getExistingRelationType(typeId)).relations(category)) {
            if (relation.longId() == relationId) {
                return relation;
            }
        }
        return null;
    }
}
