package org.miteto.graphdb.internal;

import org.miteto.core.MiteToRelation;

public interface InternalRelation extends MiteToRelation {

    /**
     * False means a vertex property; writeRelation then casts the relation to
     * StandardVertexProperty.
     */
    boolean isEdge();

    /**
     * Position 0 is the out vertex (a property's vertex), 1 the in vertex.
     */
    InternalVertex getVertex(int position);

    InternalRelationType getType();
}
