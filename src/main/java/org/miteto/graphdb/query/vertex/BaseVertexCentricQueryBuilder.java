/*
 * Collects a direction, relation types and a limit for one vertex, and turns them into column
 * ranges of the edge store bounded by type fields in IDHandler's layout. Each setter returns the
 * builder through the self type Q, so calls chain on subclasses. Types start unset, which means
 * every visible type; once type or labels is called, the query is limited to the list built so
 * far.
 */
package org.miteto.graphdb.query.vertex;

import java.util.ArrayList;
import java.util.List;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.miteto.core.RelationType;
import org.miteto.diskstorage.keycolumnvalue.SliceQuery;
import org.miteto.diskstorage.util.WriteByteBuffer;
import org.miteto.graphdb.database.idhandling.IDHandler;
import org.miteto.graphdb.database.idhandling.IDHandler.DirectionID;
import org.miteto.graphdb.idmanagement.EdgeLabelIDLength;
import org.miteto.graphdb.internal.InternalRelationType;
import org.miteto.graphdb.internal.RelationCategory;
import org.miteto.graphdb.query.BaseQuery;
import org.miteto.graphdb.transaction.StandardMiteToTx;

/**
 * A vertex-centric query by direction, types and limit, turned into slices of a vertex's columns.
 */
@SuppressWarnings("unchecked")
public abstract class BaseVertexCentricQueryBuilder<Q extends BaseVertexCentricQueryBuilder<Q>> extends BaseQuery {

    protected final StandardMiteToTx tx;
    /**
     * BOTH by default; property slices ignore it.
     */
    private Direction direction = Direction.BOTH;
    // null: every visible type
    private List<RelationType> types = null;

    protected BaseVertexCentricQueryBuilder(StandardMiteToTx tx) {
        this.tx = tx;
    }

    public Q direction(Direction direction) {
        this.direction = direction;
        return (Q) this;
    }

    /**
     * Restricts to the types of these names; a name with no type adds none. No names: no change.
     */
    public Q labels(String... labels) {
        // An unknown name passes null to type, which still turns the unset list into an empty one,
        // so labels("missing") alone yields no slices.
        for (String label : labels) {
            type(tx.getRelationType(label));
        }
        return (Q) this;
    }

    public Q type(RelationType type) {
        if (types == null) {
            types = new ArrayList<>();
        }
        if (type != null) {
            types.add(type);
        }
        return (Q) this;
    }

    public Q limit(int limit) {
        setLimit(limit);
        return (Q) this;
    }

    /**
     * One slice per direction code and type, or per direction code over its visible types.
     */
    protected List<SliceQuery> slices(RelationCategory category) {
        List<DirectionID> directions = new ArrayList<>();
        if (category == RelationCategory.PROPERTY) {
            directions.add(DirectionID.PROPERTY_DIR);
        } else {
            // OUT gives only the out code, IN only the in code, and BOTH gives both.
            if (direction != Direction.IN) directions.add(DirectionID.EDGE_OUT_DIR);
            if (direction != Direction.OUT) directions.add(DirectionID.EDGE_IN_DIR);
        }
        List<SliceQuery> slices = new ArrayList<>();
        for (DirectionID dirID : directions) {
            if (types == null) {
                // Unrestricted: from field (dir, visible, 0) to (dir, invisible bit set, 0). For
                // EDGE_OUT_DIR that is 0x20000000 to 0x30000000, the range of all visible type
                // ids.
                slices.add(slice(dirID, 0, false, 0, true).setLimit(getLimit()));
            } else {
                for (RelationType type : types) {
                    boolean invisible = ((InternalRelationType) type).isInvisibleType();
                    // Per type, e.g. visible type 5 outgoing gives 0x20000005 to 0x20000006; every
                    // slice takes the builder's limit, which is Integer.MAX_VALUE when unset.
                    slices.add(slice(dirID, type.longId(), invisible, type.longId() + 1, invisible).setLimit(getLimit()));
                }
            }
        }
        return slices;
    }

    /**
     * The columns from the type field (dirID, startType, startInvisible) up to (dirID, endType,
     * endInvisible).
     */
    public static SliceQuery slice(DirectionID dirID, long startType, boolean startInvisible, long endType, boolean endInvisible) {
        // Four-byte buffers match the type-field length that EdgeLabelIDLength gives.
        WriteByteBuffer start = new WriteByteBuffer(4);
        WriteByteBuffer end = new WriteByteBuffer(4);
        IDHandler.writeRelationType_v2(start, dirID, startType, startInvisible, new EdgeLabelIDLength());
        IDHandler.writeRelationType_v2(end, dirID, endType, endInvisible, new EdgeLabelIDLength());
        return new SliceQuery(start.getStaticBuffer(), end.getStaticBuffer());
    }
}
