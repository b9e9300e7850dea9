/*
 * A relation type that is a property key: it adds the Java class that values must have, which
 * verifyAttribute checks and converts to, and a list of the indexes over this key. Every key is
 * MANY2ONE, ascending, with no sort key.
 */
package org.miteto.graphdb.types.vertices;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.miteto.core.Multiplicity;
import org.miteto.core.PropertyKey;
import org.miteto.graphdb.internal.Order;
import org.miteto.graphdb.types.IndexType;

public class PropertyKeyVertex extends RelationTypeVertex implements PropertyKey {

    private final Class<?> dataType;
    /**
     * A CopyOnWriteArrayList lets readers iterate over a snapshot while indexes are added to the
     * list.
     */
    private final List<IndexType> keyIndexes = new CopyOnWriteArrayList<>();

    public PropertyKeyVertex(long id, String name, Class<?> dataType, boolean invisible) {
        super(id, name, invisible, Multiplicity.MANY2ONE, Order.ASC, new long[0]);
        this.dataType = dataType;
    }

    @Override
    public Class<?> dataType() {
        return dataType;
    }

    /**
     * The indexes that have this key among their fields.
     */
    public List<IndexType> getKeyIndexes() {
        // Returns the list itself, so indexes are registered by adding to it.
        return keyIndexes;
    }

    @Override
    public boolean isPropertyKey() {
        return true;
    }

    @Override
    public boolean isUnidirected(Direction direction) {
        // A property points outward from its vertex, so only OUT counts here, where
        // RelationTypeVertex answers for BOTH.
        return direction == Direction.OUT;
    }
}
