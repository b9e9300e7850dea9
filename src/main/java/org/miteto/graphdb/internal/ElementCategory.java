/*
 * Names the three kinds of graph element and maps each to its public interface type.
 */
package org.miteto.graphdb.internal;

import org.miteto.core.MiteToEdge;
import org.miteto.core.MiteToVertex;
import org.miteto.core.MiteToVertexProperty;

public enum ElementCategory {
    VERTEX(MiteToVertex.class), EDGE(MiteToEdge.class), PROPERTY(MiteToVertexProperty.class);

    private final Class<?> elementType;

    ElementCategory(Class<?> elementType) {
        this.elementType = elementType;
    }

    public String getName() {
        return name().toLowerCase();
    }

    public Class<?> getElementType() {
        return elementType;
    }

    /**
     * Matches case-insensitively, so getName's lowercase form maps back; an unknown name throws
     * instead of returning null.
     */
    public static ElementCategory getByName(String name) {
        for (ElementCategory category : values()) {
            if (category.name().equalsIgnoreCase(name)) {
                return category;
            }
        }
        throw new IllegalArgumentException("Unknown element category: " + name);
    }
}
