/*
 * Builds the storage key for one side of an edge. The key starts with the ID bytes of the vertex
 * at the given position, then the direction and edge label ID. Depending on the label's
 * multiplicity, it then adds sort-key values, the other vertex's ID bytes and the edge ID. The
 * serializer supplies the output buffer, idManager turns IDs into bytes, and edgeLabelIDLength
 * fixes the width of the label field.
 */
package org.miteto.graphdb.idmanagement;

import com.google.common.base.Preconditions;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.miteto.core.Multiplicity;
import org.miteto.diskstorage.StaticBuffer;
import org.miteto.graphdb.database.RelationSerializer;
import org.miteto.graphdb.database.idhandling.IDHandler;
import org.miteto.graphdb.database.idhandling.VariableLong;
import org.miteto.graphdb.database.serialize.DataOutput;
import org.miteto.graphdb.database.serialize.Serializer;
import org.miteto.graphdb.internal.InternalRelation;
import org.miteto.graphdb.internal.InternalRelationType;
import org.miteto.graphdb.internal.Order;
import org.miteto.graphdb.internal.RelationCategory;
import org.miteto.graphdb.relations.EdgeDirection;
import org.miteto.graphdb.types.TypeInspector;

public class EdgeIDManager {

    private final Serializer serializer;
    private final IDManager idManager;
    private final EdgeLabelIDLength edgeLabelIDLength;

    public EdgeIDManager(Serializer serializer, IDManager idManager, EdgeLabelIDLength edgeLabelIDLength) {
        this.serializer = serializer;
        this.idManager = idManager;
        this.edgeLabelIDLength = edgeLabelIDLength;
    }

    public StaticBuffer getKey(InternalRelation relation, InternalRelationType type, int position, TypeInspector tx, RelationSerializer relationSerializer) {
        // Any relation that is not an edge fails here with a bare RuntimeException.
        if (!relation.isEdge())
            throw new RuntimeException();

        DataOutput out = serializer.getDataOutput(DEFAULT_CAPACITY);

        byte[] startID = idManager.getByte(relation.getVertex(position).longId());
        out.putBytes(startID);
        // getDirID below accepts only OUT and IN; any other direction throws
        // IllegalArgumentException.
        Direction dir = EdgeDirection.fromPosition(position);
        Preconditions.checkArgument(type.isUnidirected(Direction.BOTH) || type.isUnidirected(dir));
        long typeId = type.longId();
        // The label ID must fit the label field minus 4 bits. With a 4-byte field that is 28 bits,
        // so IDs up to 2^28 - 1 pass.
        Preconditions.checkArgument(VariableLong.unsignedBitLength(typeId) <= (edgeLabelIDLength.getLength() * 8 - 4));
        IDHandler.DirectionID dirID = getDirID(dir, RelationCategory.EDGE);
        IDHandler.writeRelationType_v2(out, dirID, typeId, type.isInvisibleType(), edgeLabelIDLength);
        // The multiplicity comes from the type the transaction already knows under this ID, not
        // from the type argument.
        InternalRelationType def = (InternalRelationType) tx.getExistingRelationType(typeId);
        Multiplicity multiplicity = def.multiplicity();
        boolean constrained = multiplicity.isConstrained();

        long[] sortKey = type.getSortKey();
        // keyStartPos and keyEndPos bound the sort-key bytes; for constrained labels the range is
        // empty.
        int keyStartPos = out.getPosition();
        if (!constrained) {
            relationSerializer.writeInlineTypes(sortKey, relation, out, tx);
        }
        int keyEndPos = out.getPosition();
        // For unconstrained labels, the other vertex ID and the edge ID make each parallel edge's
        // key distinct.
        if (!constrained) {
            // (position + 1) % 2 picks the other endpoint: position 0 gives 1, and 1 gives 0.
            byte[] endID = idManager.getByte(relation.getVertex((position + 1) % 2).longId());
            out.putBytes(endID);
            out.putLong(relation.longId());
        }
        // A label that is constrained but not unique in this direction adds only the other vertex
        // ID. A label unique in this direction ends the key after the label, so one key stands for
        // that vertex and label.
        if (constrained && !multiplicity.isUnique(dir)) {
            byte[] endID = idManager.getByte(relation.getVertex((position + 1) % 2).longId());
            out.putBytes(endID);
        }
        // For descending order only the sort-key bytes are flipped, which reverses their order
        // while the IDs keep theirs.
        return type.getSortOrder() == Order.DESC ? out.getStaticBufferFlipBytes(keyStartPos, keyEndPos) : out.getStaticBuffer();
    }

    private static IDHandler.DirectionID getDirID(Direction dir, RelationCategory rt) {
        switch (rt) {
            case PROPERTY:
                assert dir == Direction.OUT;
                return IDHandler.DirectionID.PROPERTY_DIR;
            case EDGE:
                switch (dir) {
                    case OUT:
                        return IDHandler.DirectionID.EDGE_OUT_DIR;
                    case IN:
                        return IDHandler.DirectionID.EDGE_IN_DIR;
                    default:
                        throw new IllegalArgumentException("Invalid direction: " + dir);
                }
            default:
                throw new IllegalArgumentException("Invalid relation type: " + rt);
        }
    }

    private static final int DEFAULT_CAPACITY = 27;

}
