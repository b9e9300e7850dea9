/*
 * Exposes one key and value of a relation, such as an edge property, as a TinkerPop Property. The
 * value is fixed when the object is created, while remove acts on the owning relation. isPresent
 * always reports true.
 */
package org.miteto.graphdb.relations;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;
import org.miteto.core.PropertyKey;

/**
 * A property of an edge or a meta-property of a vertex property.
 */
public class SimpleProperty<V> implements Property<V> {

    private final StandardRelation relation;
    private final PropertyKey key;
    private final V value;

    public SimpleProperty(StandardRelation relation, PropertyKey key, V value) {
        this.relation = relation;
        this.key = key;
        this.value = value;
    }

    @Override
    public String key() {
        return key.name();
    }

    @Override
    public V value() {
        return value;
    }

    @Override
    public boolean isPresent() {
        return true;
    }

    @Override
    public Element element() {
        return relation;
    }

    @Override
    public void remove() {
        // removeProperty records the relation as changed in its transaction before dropping the
        // key. This object keeps reporting its old value afterwards.
        relation.removeProperty(key);
    }

    @Override
    public String toString() {
        return StringFactory.propertyString(this);
    }
}
