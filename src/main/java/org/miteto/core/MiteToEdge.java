/*
 * An edge that, given one of its end vertices, returns the other end.
 */
package org.miteto.core;

import org.apache.tinkerpop.gremlin.structure.Edge;

public interface MiteToEdge extends MiteToRelation, Edge {

    MiteToVertex otherVertex(MiteToVertex vertex);
}
