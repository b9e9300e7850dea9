/*
 * Builds and runs a lookup against one composite index. keys() fixes the property names and their
 * positions, and has() or hasAny() add value tuples in that same order. vertices(), edges() or
 * properties() then choose a matching composite index, reorder every tuple into the index's field
 * order and read all of them in one multi-key backend query. Calls must come in that order: keys
 * first, then values, then a result method. Hits are grouped by serialized index key, and the
 * chosen index is kept in a field that the reordering, the execution and the returned result all
 * read.
 */
package org.miteto.graphdb.query.graph;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.miteto.core.MiteToCompositeIndexQuery;
import org.miteto.core.MiteToEdge;
import org.miteto.core.MiteToElement;
import org.miteto.core.MiteToVertex;
import org.miteto.core.MiteToVertexProperty;
import org.miteto.core.PropertyKey;
import org.miteto.core.RelationType;
import org.miteto.diskstorage.Entry;
import org.miteto.diskstorage.EntryList;
import org.miteto.diskstorage.ReadBuffer;
import org.miteto.diskstorage.StaticBuffer;
import org.miteto.graphdb.database.IndexSerializer;
import org.miteto.graphdb.database.idhandling.VariableLong;
import org.miteto.graphdb.internal.ElementCategory;
import org.miteto.graphdb.query.BaseQuery;
import org.miteto.graphdb.relations.RelationIdentifier;
import org.miteto.graphdb.transaction.StandardMiteToTx;
import org.miteto.graphdb.types.CompositeIndexType;
import org.miteto.graphdb.types.IndexField;
import org.miteto.graphdb.types.IndexType;
import org.miteto.graphdb.types.vertices.PropertyKeyVertex;

public class CompositeIndexQueryBuilder extends BaseQuery implements MiteToCompositeIndexQuery {

    /**
     * hasValue checks the count before adding, so at most 30000 tuples can be stored.
     */
    private static final int MAX_CONDITIONS_SIZE = 30000;

    // The transaction the query executes
    private final StandardMiteToTx tx;
    /**
     * Builds the backend query from the index and values, and recomputes a tuple's index key
     * inside ResultImp.get.
     */
    private final IndexSerializer serializer;

    // The index type objects
    private PropertyKey[] keys = null;
    /**
     * Overwritten by constructQuery on every result call, then read by getIndexValues,
     * executeQuery and ResultImp.get.
     */
    private CompositeIndexType index = null;

    /**
     * Each array is one tuple in keys() order, and each tuple becomes one index key in the
     * multi-key lookup.
     */
    private final List<Object[]> values = new ArrayList<>();
    //This is used to calculate the right multi-query position.
    private final Map<String, Integer> keysOrder = new HashMap<>();

    public CompositeIndexQueryBuilder(StandardMiteToTx tx, IndexSerializer serializer) {
        this.tx = tx;
        this.serializer = serializer;
    }

    @Override
    public MiteToCompositeIndexQuery keys(String... keys) {
        // An empty call leaves the earlier keys and tuples untouched; a non-empty call clears the
        // stored tuples because their arity may no longer match.
        if (keys.length > 0) {
            values.clear();
            keysOrder.clear();
            this.keys = new PropertyKey[keys.length];
            for (int i = 0; i < keys.length; i++) {
                // Duplicates are rejected because each name must map to exactly one position in
                // keysOrder.
                Preconditions.checkArgument(!keysOrder.containsKey(keys[i]), "There is duplicate key: %s", keys[i]);
                keysOrder.put(keys[i], i);
                RelationType type = tx.getRelationType(keys[i]);
                // A name that resolves to anything other than a property key fails with
                // IllegalArgumentException.
                Preconditions.checkArgument(type.isPropertyKey(), "Only property key be accepted in simple index query!");
                this.keys[i] = ((PropertyKey) type);
            }
        }
        return this;
    }

    @Override
    public MiteToCompositeIndexQuery limit(int limit) {
        this.setLimit(limit);
        return this;
    }

    @Override
    public MiteToCompositeIndexQuery has(Object... values) {
        return hasValue(values);
    }

    @Override
    public MiteToCompositeIndexQuery hasAny(Collection<Object> values) {
        // Each element becomes its own one-value tuple, so this only passes the length check when
        // exactly one key was given.
        values.forEach(v -> hasValue(new Object[] {v}));
        return this;
    }

    private MiteToCompositeIndexQuery hasValue(Object[] values) {
        Preconditions.checkNotNull(keys, "Property keys must be given first!");
        // A tuple must supply one value per key, in the order the keys were named.
        Preconditions.checkArgument(keys.length == values.length, "Values size is %s while keys size is %s", values.length, keys.length);
        Preconditions.checkArgument(this.values.size() < MAX_CONDITIONS_SIZE, "The number of query conditions exceed upper limit: %s", MAX_CONDITIONS_SIZE);
        this.values.add(values);
        return this;
    }

    @Override
    public Result<MiteToVertex> vertices() {
        MultiKeyGraphWriterSliceQuery query = constructQuery(ElementCategory.VERTEX);
        return executeQuery(query, MiteToVertex.class);
    }

    @Override
    public Result<MiteToEdge> edges() {
        MultiKeyGraphWriterSliceQuery query = constructQuery(ElementCategory.EDGE);
        return executeQuery(query, MiteToEdge.class);
    }

    @Override
    public Result<MiteToVertexProperty> properties() {
        MultiKeyGraphWriterSliceQuery query = constructQuery(ElementCategory.PROPERTY);
        return executeQuery(query, MiteToVertexProperty.class);
    }

    private MultiKeyGraphWriterSliceQuery constructQuery(final ElementCategory resultType) {
        Preconditions.checkNotNull(resultType);
        Preconditions.checkNotNull(keys);
        Preconditions.checkNotNull(values);
        // The index is chosen again on every call, replacing any earlier choice.
        this.index = getIndex(resultType);
        // getIndex returns null when nothing matches, and the error then names the keys, such as
        // "name", "age", and the element kind.
        Preconditions.checkNotNull(index, "None composite index on %s for %s!", this.getKeysName(), resultType.getName());
        MultiKeyGraphWriterSliceQuery query = serializer.getGraphWriterQuery(index, getIndexValues(values));
        // The builder's limit is copied onto the backend query, which applies it when it executes.
        query.setLimit(getLimit());
        return query;
    }

    /**
     * The function will try to find an available index to execute the query.
     * @param resultType return result element type
     * @return the first available composite index; return null if can not find one
     */
    private CompositeIndexType getIndex(ElementCategory resultType) {
        Preconditions.checkNotNull(keys, "Property keys must be given!");
        Preconditions.checkArgument(keys.length >= 1, "At least one property key must be given!");
        // Candidates come only from the indexes listed on the first key. An index qualifies when
        // it is composite, has as many fields as there are keys, covers the requested element kind
        // and indexes every given key. The first one that qualifies, in iteration order, is
        // returned.
        for (IndexType index : ((PropertyKeyVertex) keys[0]).getKeyIndexes()) {
            if (index.isCompositeIndex() && keys.length == index.getFieldKeys().length
                    // get an index that indexed the right type elements
                    && index.getElement() == resultType) {
                int i = 0;
                for (; i < keys.length; i++) {
                    final PropertyKey key = keys[i];
                    if (!index.indexesKey(key)) {
                        break;
                    }
                }
                // if all keys are included in this index
                if (i >= keys.length) {
                    return ((CompositeIndexType) index);
                }
            }
        }
        return null;
    }

    /**
     * The function will reorder the query condition values to match the order of the index fields
     * e.g. TestIndex(index) --> f1,f2,f3
     * condition --> f3,f1,f2 --> f1,f2,f3
     *
     * @param values query condition values
     * @return the condition values in the order of the composite index fields
     */
    private List<Object[]> getIndexValues(List<Object[]> values) {
        Preconditions.checkNotNull(index, "No composite index found!");
        // Example: keys("f3", "f1", "f2") with index fields f1, f2, f3 gives order [1, 2, 0], so
        // the tuple (c, a, b) becomes (a, b, c).
        IndexField[] fields = index.getFieldKeys();
        int fieldLength = fields.length;
        List<Object[]> indexValues = new ArrayList<>(values.size());
        int[] order = new int[fieldLength];
        for (int i = 0; i < fieldLength; i++) {
            String key = fields[i].getFieldKey().name();
            int indexOrder = keysOrder.get(key);
            Preconditions.checkNotNull(indexOrder);
            // A position must be a valid index into a tuple of fieldLength values.
            Preconditions.checkArgument(indexOrder < fieldLength);
            order[i] = indexOrder;
        }
        for (Object[] value : values) {
            // Each tuple must have one value per index field before it is reordered.
            Preconditions.checkArgument(value.length == fieldLength);
            Object[] v = new Object[fieldLength];
            for (int i = 0; i < fieldLength; i++) {
                v[i] = value[order[i]];
            }
            indexValues.add(v);
        }
        return indexValues;
    }

    @SuppressWarnings("unchecked")
    private <E extends MiteToElement> Result<E> executeQuery(MultiKeyGraphWriterSliceQuery query, Class<E> clazz) {
        Preconditions.checkNotNull(index);
        // The index's element type must match the requested class, so vertices() works only on a
        // vertex index.
        Preconditions.checkArgument(index.getElement().getElementType() == clazz);
        // One backend call returns a map from each serialized index key to the entries stored
        // under it.
        Map<StaticBuffer, EntryList> tmpResult = query.execute(tx.getTxHandle());
        ResultImp<E> results = new ResultImp<>();
        for (Map.Entry<StaticBuffer, EntryList> entrySet : tmpResult.entrySet()) {
            List<E> result = new ArrayList<>(entrySet.getValue().size());
            for (Entry entry : entrySet.getValue()) {
                ReadBuffer entryValue = entry.asReadBuffer();
                // Skips the column bytes so reading starts at the value, where the element's id is
                // stored.
                entryValue.movePositionTo(entry.getValuePosition());
                switch (index.getElement()) {
                    case VERTEX:
                        // Vertex indexes store the vertex id as a positive variable-length long,
                        // which the transaction resolves to a vertex.
                        long id = VariableLong.readPositive(entryValue);
                        result.add((E) tx.getVertex(id));
                        break;
                    case EDGE:
                        // Edge and property indexes store a relation identifier, which is resolved
                        // through the transaction.
                        RelationIdentifier edgeId = IndexSerializer.bytebuffer2RelationId(entryValue);
                        result.add((E) edgeId.findEdge(tx));
                        break;
                    case PROPERTY:
                        RelationIdentifier propertyId = IndexSerializer.bytebuffer2RelationId(entryValue);
                        result.add((E) propertyId.findProperty(tx));
                        break;
                }
            }
            // Hits stay under the same serialized key that get() recomputes from a tuple.
            results.put(entrySet.getKey(), result);
        }
        return results;
    }

    /**
     * Holds the results keyed by serialized index key, and uses the builder's keys, index and
     * serializer to turn a tuple back into that key.
     */
    private class ResultImp<E extends Element> implements Result {

        private Map<StaticBuffer, List<E>> resultMap = new HashMap<>();

        public ResultImp() {}

        public void put(StaticBuffer key, List<E> results) {
            resultMap.put(key, results);
        }

        /**
         * Keys that already exist are overwritten by the incoming lists.
         */
        public void putAll(Map<StaticBuffer, List<E>> resultMap) {
            this.resultMap.putAll(resultMap);
        }

        @Override
        public List<E> getAll() {
            List<E> result = new ArrayList<>();
            resultMap.values().forEach(r -> result.addAll(r));
            return result;
        }

        @Override
        public List<E> get(Object... values) {
            Preconditions.checkNotNull(values);
            Preconditions.checkArgument(keys.length == values.length, "The number of values is not equal to the number of index fields.");
            List<Object[]> valueList = new ArrayList<>();
            valueList.add(values);
            StaticBuffer key = serializer.calIndexKey(index, getIndexValues(valueList).get(0));
            List<E> result = resultMap.get(key);
            if (result == null) {
                result = new ArrayList<>();
            }
            return result;
        }

    }

    private String getKeysName() {
        if (keys == null) {
            // With no keys set, the error text shows an empty quoted name.
            return "\"\"";
        }
        StringBuilder keysName = new StringBuilder();
        boolean firstLoop = true;
        for (PropertyKey key : keys) {
            if (firstLoop) {
                firstLoop = false;
            } else {
                keysName.append(", ");
            }
            keysName.append("\"" + key.name() + "\"");
        }
        return keysName.toString();
    }

}
