/*
 * Immutable holder of a vertex label's name, which CacheVertex.label() returns.
 */
package org.miteto.graphdb.types.vertices;

public class VertexLabelVertex {

    private final String name;

    public VertexLabelVertex(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
