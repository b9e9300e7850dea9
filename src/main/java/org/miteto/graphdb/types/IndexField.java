/*
 * Wraps the property key for one position of a composite index.
 */
package org.miteto.graphdb.types;

import org.miteto.core.PropertyKey;

public class IndexField {

    private final PropertyKey fieldKey;

    public IndexField(PropertyKey fieldKey) {
        this.fieldKey = fieldKey;
    }

    public PropertyKey getFieldKey() {
        return fieldKey;
    }
}
