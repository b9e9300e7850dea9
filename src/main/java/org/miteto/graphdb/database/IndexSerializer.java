/*
 * Turns composite-index definitions into index-store rows and read queries. calIndexKey writes the
 * index id as a variable-length positive long, then each field value with the graph serializer.
 * getIndexEntries builds one row for each combination of an element's values, for every index of
 * the element's category. getGraphWriterQuery turns value tuples into keys read over the full
 * column range. bytebuffer2RelationId reads back the four ids that getIndexEntries writes as a
 * relation's value.
 */
package org.miteto.graphdb.database;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.tinkerpop.gremlin.structure.Property;
import org.miteto.core.MiteToEdge;
import org.miteto.core.MiteToElement;
import org.miteto.core.MiteToVertex;
import org.miteto.diskstorage.ReadBuffer;
import org.miteto.diskstorage.StaticBuffer;
import org.miteto.diskstorage.keycolumnvalue.KeyListQuery;
import org.miteto.diskstorage.util.StaticArrayBuffer;
import org.miteto.graphdb.database.idhandling.VariableLong;
import org.miteto.graphdb.database.serialize.DataOutput;
import org.miteto.graphdb.internal.ElementCategory;
import org.miteto.graphdb.internal.InternalRelation;
import org.miteto.graphdb.query.graph.MultiKeyGraphWriterSliceQuery;
import org.miteto.graphdb.relations.RelationIdentifier;
import org.miteto.graphdb.types.CompositeIndexType;
import org.miteto.graphdb.types.IndexField;

/**
 * Index rows: key = index id + field values in index order, column = element id, value = the
 * vertex id or the relation's identifier.
 */
public class IndexSerializer {

    /**
     * An empty start and a single 0xFF end cover every column whose first byte is below 0xFF,
     * including the empty column, because comparison is unsigned.
     */
    private static final StaticBuffer ALL_COLUMNS_START = new StaticArrayBuffer(new byte[0]);
    private static final StaticBuffer ALL_COLUMNS_END = new StaticArrayBuffer(new byte[] {(byte) 0xFF});

    private final StandardMiteTo graph;

    public IndexSerializer(StandardMiteTo graph) {
        this.graph = graph;
    }

    /**
     * One key per value tuple, each read over all its columns.
     */
    public MultiKeyGraphWriterSliceQuery getGraphWriterQuery(CompositeIndexType index, List<Object[]> values) {
        List<StaticBuffer> keys = new ArrayList<>();
        for (Object[] value : values) {
            // Each tuple's values must follow the index's field order, since calIndexKey writes
            // them in array order.
            keys.add(calIndexKey(index, value));
        }
        return new MultiKeyGraphWriterSliceQuery(new KeyListQuery(keys, ALL_COLUMNS_START, ALL_COLUMNS_END));
    }

    public StaticBuffer calIndexKey(CompositeIndexType index, Object[] values) {
        DataOutput out = graph.getSerializer().getDataOutput(32);
        // The index id comes first, so all keys of one index share that prefix.
        VariableLong.writePositive(out, index.longId());
        for (Object value : values) {
            out.writeObject(value);
        }
        return out.getStaticBuffer();
    }

    public static RelationIdentifier bytebuffer2RelationId(ReadBuffer in) {
        return new RelationIdentifier(VariableLong.readPositive(in), VariableLong.readPositive(in), VariableLong.readPositive(in), VariableLong.readPositive(in));
    }

    /**
     * The element's index rows, {key, column, value}: one per combination of its values of each
     * index's fields.
     */
    public List<StaticBuffer[]> getIndexEntries(MiteToElement element) {
        // Anything that is neither a vertex nor an edge is treated as a property, and it must then
        // be an InternalRelation for the cast below.
        ElementCategory category = element instanceof MiteToVertex ? ElementCategory.VERTEX : element instanceof MiteToEdge ? ElementCategory.EDGE : ElementCategory.PROPERTY;
        List<StaticBuffer[]> entries = new ArrayList<>();
        // Scans the whole schema for composite indexes of this category and skips every other
        // schema element.
        for (Object schemaElement : graph.getSchema().values()) {
            if (!(schemaElement instanceof CompositeIndexType) || ((CompositeIndexType) schemaElement).getElement() != category) {
                continue;
            }
            CompositeIndexType index = (CompositeIndexType) schemaElement;
            List<List<Object>> fieldValues = new ArrayList<>();
            for (IndexField field : index.getFieldKeys()) {
                // Collects every value of each field key, so a multi-valued key gives several
                // values and a key the element lacks gives an empty list.
                fieldValues.add(Lists.newArrayList(Iterators.transform(element.properties(field.getFieldKey().name()), Property::value)));
            }
            // Guava's cartesianProduct yields one tuple per combination. Two name values with one
            // age give two rows, and any empty field list gives no rows at all.
            for (List<Object> tuple : Lists.cartesianProduct(fieldValues)) {
                DataOutput value = graph.getSerializer().getDataOutput(16);
                if (category == ElementCategory.VERTEX) {
                    // A vertex row's value is just the vertex id.
                    VariableLong.writePositive(value, element.longId());
                } else {
                    InternalRelation relation = (InternalRelation) element;
                    VariableLong.writePositive(value, relation.longId());
                    VariableLong.writePositive(value, relation.getVertex(0).longId());
                    VariableLong.writePositive(value, relation.getType().longId());
                    // A property writes 0 in place of a second vertex id, keeping four values so
                    // bytebuffer2RelationId reads edges and properties alike.
                    VariableLong.writePositive(value, relation.isEdge() ? relation.getVertex(1).longId() : 0);
                }
                // The key comes from this tuple, the column is the id manager's byte form of the
                // element id, and the value is the one built above.
                entries.add(new StaticBuffer[] {calIndexKey(index, tuple.toArray()), new StaticArrayBuffer(graph.getIDManager().getByte(element.longId())), value.getStaticBuffer()});
            }
        }
        return entries;
    }
}
