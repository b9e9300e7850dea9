/*
 * A common view of an index: its kind, its ordered fields, the element kind it covers, and whether
 * a given key takes part in it.
 */
package org.miteto.graphdb.types;

import org.miteto.core.PropertyKey;
import org.miteto.graphdb.internal.ElementCategory;

public interface IndexType {

    boolean isCompositeIndex();

    IndexField[] getFieldKeys();

    ElementCategory getElement();

    boolean indexesKey(PropertyKey key);
}
