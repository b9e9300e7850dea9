/*
 * Describes a schema relation type by its id, name, visibility, multiplicity and sort settings,
 * all as given to the constructor. As it stands it is an edge label: isPropertyKey is false and
 * only BOTH counts as unidirected. PropertyKeyVertex overrides both of these. toString returns the
 * bare name.
 */
package org.miteto.graphdb.types.vertices;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.miteto.core.Multiplicity;
import org.miteto.graphdb.internal.InternalRelationType;
import org.miteto.graphdb.internal.Order;

/**
 * A relation type of the schema; as it is, an edge label.
 */
public class RelationTypeVertex implements InternalRelationType {

    private final long id;
    private final String name;
    private final boolean invisible;
    private final Multiplicity multiplicity;
    private final Order sortOrder;
    /**
     * The array of sort-key ids is kept by reference and returned as it is by getSortKey.
     */
    private final long[] sortKey;

    public RelationTypeVertex(long id, String name, boolean invisible, Multiplicity multiplicity, Order sortOrder, long[] sortKey) {
        this.id = id;
        this.name = name;
        this.invisible = invisible;
        this.multiplicity = multiplicity;
        this.sortOrder = sortOrder;
        this.sortKey = sortKey;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public long longId() {
        return id;
    }

    @Override
    public boolean isPropertyKey() {
        return false;
    }

    @Override
    public boolean isUnidirected(Direction direction) {
        // In this class only Direction.BOTH returns true; OUT and IN return false.
        return direction == Direction.BOTH;
    }

    @Override
    public boolean isInvisibleType() {
        return invisible;
    }

    @Override
    public Multiplicity multiplicity() {
        return multiplicity;
    }

    @Override
    public long[] getSortKey() {
        return sortKey;
    }

    @Override
    public Order getSortOrder() {
        return sortOrder;
    }

    @Override
    public String toString() {
        return name;
    }
}
