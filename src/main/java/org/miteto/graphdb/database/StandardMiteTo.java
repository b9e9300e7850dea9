/*
 * Holds a whole graph in memory as a sorted edge store and per-key sorted index maps, together
 * with a schema registry and the shared helpers that encode relations, values and ids.
 * Transactions reach the stores through newBackendTransaction. Schema arrives through addSchema,
 * called by the constructor for the base keys and by ManagementSystem.commit, and every new schema
 * id comes from one counter. Each thread gets its own current transaction from getCurrentThreadTx.
 */
package org.miteto.graphdb.database;

import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.miteto.core.MiteTo;
import org.miteto.core.RelationType;
import org.miteto.diskstorage.BackendTransaction;
import org.miteto.diskstorage.StaticBuffer;
import org.miteto.graphdb.database.management.ManagementSystem;
import org.miteto.graphdb.database.serialize.Serializer;
import org.miteto.graphdb.idmanagement.EdgeIDManager;
import org.miteto.graphdb.idmanagement.EdgeLabelIDLength;
import org.miteto.graphdb.idmanagement.IDManager;
import org.miteto.graphdb.internal.InternalRelationType;
import org.miteto.graphdb.transaction.StandardMiteToTx;
import org.miteto.graphdb.transaction.StandardTransactionBuilder;
import org.miteto.graphdb.types.system.BaseKey;
import org.miteto.graphdb.types.vertices.VertexLabelVertex;

/**
 * A graph kept in memory in the layout of its HBase tables: the edge store and the index store.
 */
public class StandardMiteTo implements MiteTo {

    /**
     * Kept sorted by key bytes; the index store holds one such sorted map per outer key.
     */
    private final NavigableMap<StaticBuffer, StaticBuffer> edgeStore = new ConcurrentSkipListMap<>();
    private final Map<StaticBuffer, NavigableMap<StaticBuffer, StaticBuffer>> indexStore = new ConcurrentHashMap<>();

    // Schema elements by name (relation types, vertex labels, indexes) and relation types by id.
    private final Map<String, Object> schema = new ConcurrentHashMap<>();
    /**
     * Filled by addSchema alongside the name map, for lookup by id.
     */
    private final Map<Long, RelationType> relationTypes = new ConcurrentHashMap<>();
    /**
     * nextSchemaId increments before returning, so the first new schema id is one above
     * VertexLabelProperty's.
     */
    private final AtomicLong schemaIds = new AtomicLong(BaseKey.VertexLabelProperty.longId());

    private final IDManager idManager = new IDManager();
    private final EdgeLabelIDLength edgeLabelIDLength = new EdgeLabelIDLength();
    private final Serializer serializer = new Serializer();
    /**
     * Field initializers run in order, so the serializer, idManager and edgeLabelIDLength it needs
     * are already set.
     */
    private final EdgeIDManager edgeIDManager = new EdgeIDManager(serializer, idManager, edgeLabelIDLength);
    private final RelationSerializer relationSerializer = new RelationSerializer(this);
    private final IndexSerializer indexSerializer = new IndexSerializer(this);
    private final ThreadLocal<StandardMiteToTx> threadTx = new ThreadLocal<>();

    public StandardMiteTo() {
        // Field initializers have already run, so both maps exist before the base keys are
        // registered.
        addSchema(BaseKey.VertexExists.name(), BaseKey.VertexExists);
        addSchema(BaseKey.VertexLabelProperty.name(), BaseKey.VertexLabelProperty);
    }

    @Override
    public ManagementSystem openManagement() {
        return new ManagementSystem(this);
    }

    public StandardTransactionBuilder buildTransaction() {
        return new StandardTransactionBuilder(this);
    }

    /**
     * This thread's open transaction, started when there is none.
     */
    public StandardMiteToTx getCurrentThreadTx() {
        StandardMiteToTx tx = threadTx.get();
        // A missing or closed transaction is replaced by a new one bound to this thread.
        if (tx == null || !tx.isOpen()) {
            tx = buildTransaction().start();
            threadTx.set(tx);
        }
        return tx;
    }

    public boolean containsVertexLabel(String name) {
        // Unknown names give false, since instanceof is false on null.
        return schema.get(name) instanceof VertexLabelVertex;
    }

    public boolean containsEdgeLabel(String name) {
        // True for any InternalRelationType under the name that is not a property key.
        return schema.get(name) instanceof InternalRelationType && !((RelationType) schema.get(name)).isPropertyKey();
    }

    public BackendTransaction newBackendTransaction() {
        return new BackendTransaction(edgeStore, indexStore);
    }

    public void addSchema(String name, Object element) {
        // A second element under a name replaces the first here; relation types are also indexed
        // by id.
        schema.put(name, element);
        if (element instanceof RelationType) {
            relationTypes.put(((RelationType) element).longId(), (RelationType) element);
        }
    }

    public Map<String, Object> getSchema() {
        // The live map, not a copy, so callers see later additions.
        return schema;
    }

    public RelationType getRelationType(long id) {
        return relationTypes.get(id);
    }

    public long nextSchemaId() {
        return schemaIds.incrementAndGet();
    }

    public IDManager getIDManager() {
        return idManager;
    }

    public EdgeLabelIDLength getEdgeLabelIDLength() {
        return edgeLabelIDLength;
    }

    public Serializer getSerializer() {
        return serializer;
    }

    public EdgeIDManager getEdgeIDManager() {
        return edgeIDManager;
    }

    public RelationSerializer getRelationSerializer() {
        return relationSerializer;
    }

    public IndexSerializer getIndexSerializer() {
        return indexSerializer;
    }
}
