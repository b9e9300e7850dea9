/*
 * Represents an edge between two cached vertices. Position 0 is the out vertex and any other
 * position is the in vertex, which is how the transaction writes one row per end. Properties,
 * identity and removal come from StandardRelation.
 */
package org.miteto.graphdb.relations;

import com.google.common.collect.Iterators;

import java.util.Iterator;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;
import org.miteto.core.MiteToEdge;
import org.miteto.core.MiteToVertex;
import org.miteto.graphdb.internal.InternalRelationType;
import org.miteto.graphdb.transaction.StandardMiteToTx;
import org.miteto.graphdb.vertices.CacheVertex;

public class StandardEdge extends StandardRelation implements MiteToEdge {

    private final CacheVertex outVertex;
    private final CacheVertex inVertex;

    public StandardEdge(StandardMiteToTx tx, long id, InternalRelationType type, CacheVertex outVertex, CacheVertex inVertex) {
        super(tx, id, type);
        this.outVertex = outVertex;
        this.inVertex = inVertex;
    }

    @Override
    public boolean isEdge() {
        return true;
    }

    @Override
    public CacheVertex getVertex(int position) {
        // Every position other than 0, not just 1, returns the in vertex.
        return position == 0 ? outVertex : inVertex;
    }

    @Override
    public MiteToVertex otherVertex(MiteToVertex vertex) {
        // A vertex that is neither end also gets the out vertex back. For a self-loop both ends
        // are the same, so the result is that vertex.
        return outVertex.equals(vertex) ? inVertex : outVertex;
    }

    @Override
    public Iterator<Vertex> vertices(Direction direction) {
        // Any direction other than OUT or IN, such as BOTH, yields both ends with the out vertex
        // first. A self-loop yields the same vertex twice.
        return direction == Direction.OUT ? Iterators.singletonIterator(outVertex)
                : direction == Direction.IN ? Iterators.singletonIterator(inVertex) : Iterators.forArray(outVertex, inVertex);
    }

    @Override
    public String toString() {
        return StringFactory.edgeString(this);
    }
}
