/*
 * A vertex property that is also a relation, so it carries a long id.
 */
package org.miteto.core;

import org.apache.tinkerpop.gremlin.structure.VertexProperty;

public interface MiteToVertexProperty<V> extends MiteToRelation, VertexProperty<V> {
}
