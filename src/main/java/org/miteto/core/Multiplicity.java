package org.miteto.core;

import org.apache.tinkerpop.gremlin.structure.Direction;

/**
 * How many edges of one label a vertex may have in each direction.
 */
public enum Multiplicity {
    MULTI, SIMPLE, MANY2ONE, ONE2MANY, ONE2ONE;

    /**
     * Only MULTI puts no limit on edges per vertex.
     */
    public boolean isConstrained() {
        return this != MULTI;
    }

    /**
     * True when a vertex has at most one edge of this label in the given direction.
     */
    public boolean isUnique(Direction direction) {
        switch (direction) {
            case OUT:
                return this == MANY2ONE || this == ONE2ONE;
            case IN:
                return this == ONE2MANY || this == ONE2ONE;
            // BOTH requires uniqueness in both directions, which only ONE2ONE has; SIMPLE is never
            // unique here.
            default:
                return this == ONE2ONE;
        }
    }
}
