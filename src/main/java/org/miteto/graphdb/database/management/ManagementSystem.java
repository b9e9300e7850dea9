/*
 * Stages schema elements in creation order. On commit it copies them into the graph's schema,
 * wires each composite index into the property keys it covers, then closes itself. Ids for keys,
 * edge labels and indexes are drawn from the graph's counter as each element is made, so
 * rolled-back elements still use up ids.
 */
package org.miteto.graphdb.database.management;

import java.util.LinkedHashMap;
import java.util.Map;

import org.miteto.core.Multiplicity;
import org.miteto.core.PropertyKey;
import org.miteto.graphdb.database.StandardMiteTo;
import org.miteto.graphdb.internal.ElementCategory;
import org.miteto.graphdb.internal.Order;
import org.miteto.graphdb.types.CompositeIndexType;
import org.miteto.graphdb.types.IndexField;
import org.miteto.graphdb.types.vertices.PropertyKeyVertex;
import org.miteto.graphdb.types.vertices.RelationTypeVertex;
import org.miteto.graphdb.types.vertices.VertexLabelVertex;

/**
 * Defines schema; what it makes becomes visible to the graph on commit.
 */
public class ManagementSystem {

    private final StandardMiteTo graph;
    /**
     * Insertion-ordered so commit registers elements in the order they were made; reusing a name
     * replaces the element but keeps its first position.
     */
    private final Map<String, Object> made = new LinkedHashMap<>();
    private boolean open = true;

    public ManagementSystem(StandardMiteTo graph) {
        this.graph = graph;
    }

    private <T> T make(String name, T element) {
        made.put(name, element);
        return element;
    }

    public PropertyKey makePropertyKey(String name, Class<?> dataType) {
        return make(name, new PropertyKeyVertex(graph.nextSchemaId(), name, dataType, false));
    }

    public RelationTypeVertex makeEdgeLabel(String name, Multiplicity multiplicity, Order sortOrder, PropertyKey... sortKey) {
        // Sort keys are stored as their ids, in the order given.
        long[] sortKeyIds = new long[sortKey.length];
        for (int i = 0; i < sortKey.length; i++) {
            sortKeyIds[i] = sortKey[i].longId();
        }
        return make(name, new RelationTypeVertex(graph.nextSchemaId(), name, false, multiplicity, sortOrder, sortKeyIds));
    }

    public VertexLabelVertex makeVertexLabel(String name) {
        return make(name, new VertexLabelVertex(name));
    }

    public CompositeIndexType buildCompositeIndex(String name, ElementCategory elementCategory, PropertyKey... keys) {
        IndexField[] fields = new IndexField[keys.length];
        for (int i = 0; i < keys.length; i++) {
            fields[i] = new IndexField(keys[i]);
        }
        return make(name, new CompositeIndexType(graph.nextSchemaId(), name, elementCategory, fields));
    }

    /**
     * The key of that name, made here or in the graph; null when there is none.
     */
    public PropertyKey getPropertyKey(String name) {
        // A name made in this session hides the graph's element of that name, and yields null when
        // the made element is not a property key.
        Object type = made.containsKey(name) ? made.get(name) : graph.getSchema().get(name);
        return type instanceof PropertyKey ? (PropertyKey) type : null;
    }

    public boolean isOpen() {
        return open;
    }

    public void commit() {
        made.forEach((name, element) -> {
            graph.addSchema(name, element);
            if (element instanceof CompositeIndexType) {
                // Each field key must be a PropertyKeyVertex for this cast; the index is added to
                // that key's list of indexes.
                for (IndexField field : ((CompositeIndexType) element).getFieldKeys()) {
                    ((PropertyKeyVertex) field.getFieldKey()).getKeyIndexes().add((CompositeIndexType) element);
                }
            }
        });
        // Clears the staged elements and marks this system closed once they are in the graph.
        rollback();
    }

    public void rollback() {
        made.clear();
        open = false;
    }
}
