/*
 * Tests an element's values of one key against a fixed predicate and condition value.
 */
package org.miteto.graphdb.query.condition;

import java.util.Iterator;

import org.apache.tinkerpop.gremlin.structure.Property;
import org.miteto.core.MiteToElement;
import org.miteto.graphdb.query.MiteToPredicate;

/**
 * Holds for an element when the predicate holds for one of its values of the key, or for null
 * when it has none.
 */
public class PredicateCondition<K, E extends MiteToElement> {

    private final K key;
    private final MiteToPredicate predicate;
    private final Object value;

    public PredicateCondition(K key, MiteToPredicate predicate, Object value) {
        this.key = key;
        this.predicate = predicate;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public MiteToPredicate getPredicate() {
        return predicate;
    }

    public Object getValue() {
        return value;
    }

    public boolean evaluate(E element) {
        // The key is looked up by its toString form.
        Iterator<? extends Property<Object>> properties = element.properties(key.toString());
        if (!properties.hasNext()) {
            // An element without the key is tested as the value null, so a predicate that accepts
            // null can match it.
            return predicate.test(null, value);
        }
        while (properties.hasNext()) {
            // One matching value is enough: with values 3 and 8 and a predicate that holds only
            // for 8, the loop returns true at 8.
            if (predicate.test(properties.next().value(), value)) {
                return true;
            }
        }
        return false;
    }
}
