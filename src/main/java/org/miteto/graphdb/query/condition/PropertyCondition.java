/*
 * Holds one condition on a property: the key, a predicate that must not be null, and the value the
 * predicate compares against.
 */
package org.miteto.graphdb.query.condition;

import com.google.common.base.Preconditions;

import org.miteto.core.PropertyKey;
import org.miteto.graphdb.query.MiteToPredicate;

public class PropertyCondition {

    private final PropertyKey key;
    private final MiteToPredicate predicate;
    private final Object value;

    public PropertyCondition(PropertyKey key, MiteToPredicate predicate, Object value) {
        // Only the predicate is checked here, so the key and value may be null.
        Preconditions.checkNotNull(predicate);
        this.key = key;
        this.predicate = predicate;
        this.value = value;
    }

    public PropertyKey getKey() {
        return key;
    }

    public MiteToPredicate getPredicate() {
        return predicate;
    }

    public Object getValue() {
        return value;
    }

}
