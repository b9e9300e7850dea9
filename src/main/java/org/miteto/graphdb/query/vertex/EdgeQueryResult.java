/*
 * Holds the outcome of a multi-vertex edge query: a set of discarded vertices and, for each
 * queried vertex, the edges that passed filtering. The constructor stores both given objects as
 * they are, and the getters return those same objects.
 */
package org.miteto.graphdb.query.vertex;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.miteto.core.MiteToEdge;
import org.miteto.core.MiteToVertex;

public class EdgeQueryResult {
    private Set<MiteToVertex> discardVertex = new HashSet<>();
    private Map<MiteToVertex, Collection<MiteToEdge>> results;

    public EdgeQueryResult(Set<MiteToVertex> discardVertex, Map<MiteToVertex,
            Collection<MiteToEdge>> results) {
        this.discardVertex = discardVertex;
        this.results = results;
    }

    public Set<MiteToVertex> getDiscardVertex() {
        return discardVertex;
    }

    public Map<MiteToVertex, Collection<MiteToEdge>> getResults() {
        return results;
    }


}
