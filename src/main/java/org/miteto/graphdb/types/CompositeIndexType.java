/*
 * Describes a composite index: its id, its name, the kind of element it covers and the ordered
 * keys whose values make up one entry. indexesKey tells whether a property key is one of those
 * fields, by comparing each field's key with equals.
 */
package org.miteto.graphdb.types;

import java.util.Arrays;

import org.miteto.core.PropertyKey;
import org.miteto.graphdb.internal.ElementCategory;

/**
 * An index from the values of its fields, in field order, to the elements holding them.
 */
public class CompositeIndexType implements IndexType {

    private final long id;
    private final String name;
    private final ElementCategory element;
    /**
     * The array is kept as given, and its order is the order in which field values are combined.
     */
    private final IndexField[] fields;

    public CompositeIndexType(long id, String name, ElementCategory element, IndexField[] fields) {
        this.id = id;
        this.name = name;
        this.element = element;
        this.fields = fields;
    }

    public long longId() {
        return id;
    }

    public String name() {
        return name;
    }

    @Override
    public boolean isCompositeIndex() {
        return true;
    }

    @Override
    public IndexField[] getFieldKeys() {
        return fields;
    }

    @Override
    public ElementCategory getElement() {
        return element;
    }

    @Override
    public boolean indexesKey(PropertyKey key) {
        // A linear scan over the fields, so an index with no fields indexes no key.
        return Arrays.stream(fields).anyMatch(field -> field.getFieldKey().equals(key));
    }
}
