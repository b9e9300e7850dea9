package org.miteto.graphdb.query;

import org.miteto.core.attribute.Cmp;

public interface MiteToPredicate {

    /**
     * Whether value, an element's value, stands in this relation to condition.
     */
    boolean test(Object value, Object condition);

    class Converter {

        /**
         * The predicate of a short name such as "eq" or "lt".
         */
        public static MiteToPredicate convert(String name) {
            // The short name must match exactly, including case; an unknown name throws.
            for (Cmp cmp : Cmp.values()) {
                if (cmp.getShortName().equals(name)) {
                    return cmp;
                }
            }
            throw new IllegalArgumentException("Unknown predicate: " + name);
        }
    }
}
