/*
 * Holds the outcome of a multi-vertex edge query: the set of discarded vertices, and a map from
 * each answered vertex to its edges. Both are given to the constructor and returned as stored.
 */
package org.miteto.core;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MultiQueryEdgeResult {

    /**
     * The constructor always replaces this initial empty set with its argument.
     */
    private Set<MiteToVertex> discardVertex = new HashSet<>();

    private Map<MiteToVertex, Iterable<MiteToEdge>> results;


    public MultiQueryEdgeResult(Set<MiteToVertex> discardVertex, Map<MiteToVertex, Iterable<MiteToEdge>> results) {
        this.discardVertex = discardVertex;
        this.results = results;
    }

    public Set<MiteToVertex> getDiscardVertex() {
        return discardVertex;
    }

    public Map<MiteToVertex, Iterable<MiteToEdge>> getResults() {
        return results;
    }
}
