/*
 * Converts one end of a relation into a key and value for the edge store, and converts a stored
 * column and value back into an edge or vertex property of a transaction. Both paths use
 * IDHandler's type field with its direction code, the graph's Serializer for values and
 * VariableLong for counts and ids, so writeRelation and readRelation must stay byte-for-byte
 * aligned. Every value ends with the relation's own properties, written as a count followed by key
 * id and value pairs.
 */
package org.miteto.graphdb.database;

import java.util.Map;

import org.miteto.core.PropertyKey;
import org.miteto.diskstorage.Entry;
import org.miteto.diskstorage.ReadBuffer;
import org.miteto.diskstorage.StaticBuffer;
import org.miteto.graphdb.database.idhandling.IDHandler;
import org.miteto.graphdb.database.idhandling.VariableLong;
import org.miteto.graphdb.database.serialize.DataOutput;
import org.miteto.graphdb.internal.InternalRelation;
import org.miteto.graphdb.internal.InternalRelationType;
import org.miteto.graphdb.relations.StandardEdge;
import org.miteto.graphdb.relations.StandardRelation;
import org.miteto.graphdb.relations.StandardVertexProperty;
import org.miteto.graphdb.transaction.StandardMiteToTx;
import org.miteto.graphdb.types.TypeInspector;
import org.miteto.graphdb.vertices.CacheVertex;

/**
 * Turns a relation end into an edge-store row and a row back into a relation.
 */
public class RelationSerializer {

    private final StandardMiteTo graph;

    public RelationSerializer(StandardMiteTo graph) {
        this.graph = graph;
    }

    /**
     * Writes the relation's values of the sort keys, in order.
     */
    public void writeInlineTypes(long[] sortKey, InternalRelation relation, DataOutput out, TypeInspector tx) {
        // A missing sort-key property gives null, which writeObject turns into no bytes, so the
        // next key's value follows directly.
        for (long keyId : sortKey) {
            out.writeObject(relation.property(tx.getExistingRelationType(keyId).name()).orElse(null));
        }
    }

    /**
     * The row of the relation at the given end: {row key, value}.
     */
    public StaticBuffer[] writeRelation(StandardRelation relation, int position, StandardMiteToTx tx) {
        InternalRelationType type = relation.getType();
        DataOutput value = graph.getSerializer().getDataOutput(32);
        StaticBuffer key;
        if (relation.isEdge()) {
            // Edge value: the relation id, then the id of the vertex at the other position, e.g.
            // position 0 stores getVertex(1)'s id.
            key = graph.getEdgeIDManager().getKey(relation, type, position, tx, this);
            value.putLong(relation.longId());
            value.putLong(relation.getVertex(1 - position).longId());
        } else {
            // Property key: the vertex id as 8 bytes, a type field with direction code 0 and the
            // type's invisible bit, then the relation id.
            DataOutput out = graph.getSerializer().getDataOutput(20);
            out.putBytes(graph.getIDManager().getByte(relation.getVertex(0).longId()));
            IDHandler.writeRelationType_v2(out, IDHandler.DirectionID.PROPERTY_DIR, type.longId(), type.isInvisibleType(), graph.getEdgeLabelIDLength());
            out.putLong(relation.longId());
            key = out.getStaticBuffer();
            value.writeObject(((StandardVertexProperty<?>) relation).value());
        }
        Map<PropertyKey, Object> properties = relation.getPropertyMap();
        // Key ids are variable-length, e.g. 200 becomes 0x81 0x48.
        VariableLong.writePositive(value, properties.size());
        properties.forEach((propertyKey, propertyValue) -> {
            VariableLong.writePositive(value, propertyKey.longId());
            value.writeObject(propertyValue);
        });
        return new StaticBuffer[] {key, value.getStaticBuffer()};
    }

    /**
     * The relation of a row of the vertex, read as an entry of column and value.
     */
    public StandardRelation readRelation(CacheVertex vertex, Entry entry, StandardMiteToTx tx) {
        ReadBuffer in = entry.asReadBuffer();
        // Gives {direction code, type id}, with the direction and invisible bits masked off the
        // id.
        long[] typeField = IDHandler.readRelationType_v2(in, graph.getEdgeLabelIDLength());
        InternalRelationType type = (InternalRelationType) tx.getExistingRelationType(typeField[1]);
        StandardRelation relation;
        if (typeField[0] == IDHandler.DirectionID.PROPERTY_DIR.ordinal()) {
            long id = in.getLong();
            in.movePositionTo(entry.getValuePosition());
            relation = new StandardVertexProperty<>(tx, id, type, vertex, readValue(in, (PropertyKey) type));
        } else {
            // EDGE_OUT_DIR makes this vertex the out vertex; any other edge code makes it the in
            // vertex.
            in.movePositionTo(entry.getValuePosition());
            long id = in.getLong();
            CacheVertex other = tx.vertex(in.getLong());
            boolean out = typeField[0] == IDHandler.DirectionID.EDGE_OUT_DIR.ordinal();
            relation = new StandardEdge(tx, id, type, out ? vertex : other, out ? other : vertex);
        }
        // Reads exactly as many pairs as writeRelation counted, in the order it wrote them.
        for (long count = VariableLong.readPositive(in); count > 0; count--) {
            PropertyKey key = (PropertyKey) tx.getExistingRelationType(VariableLong.readPositive(in));
            relation.getPropertyMap().put(key, readValue(in, key));
        }
        return relation;
    }

    private Object readValue(ReadBuffer in, PropertyKey key) {
        return graph.getSerializer().readObject(in, key.dataType());
    }
}
