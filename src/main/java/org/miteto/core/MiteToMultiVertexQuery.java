/*
 * Builds one relation query over many vertices. Each setter returns a MiteToMultiVertexQuery so
 * calls chain, and edgesv2 or satisfiedVertices end the chain with a result.
 */
package org.miteto.core;

import java.util.Collection;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.miteto.graphdb.query.MiteToPredicate;

/**
 * One query over the relations of several vertices at once.
 */
public interface MiteToMultiVertexQuery {

    MiteToMultiVertexQuery addAllVertices(Collection<? extends Vertex> vertices);

    MiteToMultiVertexQuery direction(Direction direction);

    MiteToMultiVertexQuery limit(int limit);

    /**
     * Filters on a property key, comparing its value to value with the given predicate, such as a
     * Cmp.
     */
    MiteToMultiVertexQuery has(String key, MiteToPredicate predicate, Object value);

    MiteToMultiVertexQuery types(String... types);

    MiteToMultiVertexQuery labels(String... labels);

    MultiQueryEdgeResult edgesv2();

    Set<MiteToVertex> satisfiedVertices(boolean withProperty);
}
