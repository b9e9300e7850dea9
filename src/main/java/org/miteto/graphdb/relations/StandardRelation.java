/*
 * Shared base of edges and vertex properties: it holds the id, the type and a map of the
 * relation's own properties. property, removeProperty and remove each go through the transaction
 * first. On the first change to a stored relation, the transaction queues deletion of its existing
 * rows and index entries as they stand, before the map is altered. Equality and hashing use
 * TinkerPop's ElementHelper, which compares element ids.
 */
package org.miteto.graphdb.relations;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;
import org.miteto.core.PropertyKey;
import org.miteto.graphdb.internal.InternalRelation;
import org.miteto.graphdb.internal.InternalRelationType;
import org.miteto.graphdb.transaction.StandardMiteToTx;

/**
 * An edge or a vertex property with its own properties; its changes go through its transaction.
 */
public abstract class StandardRelation implements InternalRelation {

    protected final StandardMiteToTx tx;
    private final long id;
    private final InternalRelationType type;
    /**
     * A LinkedHashMap lists keys in the order they were first set. Setting an existing key again
     * keeps its place.
     */
    private final Map<PropertyKey, Object> properties = new LinkedHashMap<>();

    protected StandardRelation(StandardMiteToTx tx, long id, InternalRelationType type) {
        this.tx = tx;
        this.id = id;
        this.type = type;
    }

    @Override
    public long longId() {
        return id;
    }

    @Override
    public Object id() {
        return id;
    }

    @Override
    public InternalRelationType getType() {
        return type;
    }

    @Override
    public String label() {
        return type.name();
    }

    public Map<PropertyKey, Object> getPropertyMap() {
        return properties;
    }

    @SuppressWarnings("unchecked")
    public <V> Iterator<Property<V>> properties(String... keys) {
        // With no keys, every property is listed. Otherwise keys are matched by name: for example,
        // properties("weight") on a relation holding since and weight yields one SimpleProperty.
        return properties.entrySet().stream()
                .filter(e -> keys.length == 0 || Arrays.asList(keys).contains(e.getKey().name()))
                .map(e -> (Property<V>) new SimpleProperty<>(this, e.getKey(), e.getValue())).iterator();
    }

    @SuppressWarnings("unchecked")
    public <V> Property<V> property(String key, V value) {
        PropertyKey propertyKey = tx.getPropertyKey(key);
        V verified = (V) tx.verifyAttribute(propertyKey, value);
        // change must run before put. Its true flag marks the relation as stored, so its current
        // rows and index entries are queued for deletion while the map still holds the old value.
        tx.change(this, true);
        properties.put(propertyKey, verified);
        return new SimpleProperty<>(this, propertyKey, verified);
    }

    /**
     * Sets the properties given as key-value pairs.
     */
    public void attachProperties(Object... keyValues) {
        // Arguments are read as pairs: ("since", 2010, "weight", 0.5) sets two properties. An odd
        // count throws ArrayIndexOutOfBoundsException on the last key, and a key that is not a
        // String throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            property((String) keyValues[i], keyValues[i + 1]);
        }
    }

    void removeProperty(PropertyKey key) {
        tx.change(this, true);
        properties.remove(key);
    }

    @Override
    public void remove() {
        // The transaction queues deletion of the stored rows and drops the relation from its
        // pending changes.
        tx.removeRelation(this);
    }

    @Override
    public Graph graph() {
        throw new UnsupportedOperationException("MiteTo is not a TinkerPop Graph");
    }

    @Override
    public boolean equals(Object other) {
        return ElementHelper.areEqual(this, other);
    }

    @Override
    public int hashCode() {
        return ElementHelper.hashCode(this);
    }
}
