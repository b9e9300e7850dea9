/*
 * A relation type as serialization and queries see it: invisibility, multiplicity, and the sort
 * key ids with their order.
 */
package org.miteto.graphdb.internal;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.miteto.core.Multiplicity;
import org.miteto.core.RelationType;

public interface InternalRelationType extends RelationType {

    boolean isUnidirected(Direction direction);

    boolean isInvisibleType();

    Multiplicity multiplicity();

    long[] getSortKey();

    Order getSortOrder();
}
