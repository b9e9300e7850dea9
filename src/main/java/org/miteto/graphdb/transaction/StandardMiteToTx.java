/*
 * Buffers a transaction's graph changes in memory and writes them to the backend only at commit.
 * Reads go through relations, which merges the rows loaded for a vertex with the pending relations
 * in added and hides the stored ids listed in deleted. Writes go through change: a new relation
 * only enters added, while the first change to a stored relation queues deletion of its current
 * rows and index entries, so that commit can write the new state. Vertex-index entries are handled
 * per vertex in the same way through dirtyVertices. commit and rollback both end the transaction
 * by clearing open.
 */
package org.miteto.graphdb.transaction;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.miteto.core.MiteToElement;
import org.miteto.core.MiteToMultiVertexQuery;
import org.miteto.core.MiteToVertex;
import org.miteto.core.PropertyKey;
import org.miteto.core.RelationType;
import org.miteto.diskstorage.BackendTransaction;
import org.miteto.diskstorage.Entry;
import org.miteto.diskstorage.StaticBuffer;
import org.miteto.diskstorage.keycolumnvalue.SliceQuery;
import org.miteto.graphdb.database.StandardMiteTo;
import org.miteto.graphdb.internal.InternalRelationType;
import org.miteto.graphdb.query.graph.CompositeIndexQueryBuilder;
import org.miteto.graphdb.query.vertex.MultiVertexCentricQueryBuilder;
import org.miteto.graphdb.relations.StandardEdge;
import org.miteto.graphdb.relations.StandardRelation;
import org.miteto.graphdb.relations.StandardVertexProperty;
import org.miteto.graphdb.types.TypeInspector;
import org.miteto.graphdb.types.system.BaseKey;
import org.miteto.graphdb.vertices.CacheVertex;

/**
 * Reads committed rows and keeps its own changes apart until commit, when they become row and
 * index mutations of its BackendTransaction.
 */
public class StandardMiteToTx implements TypeInspector {

    private final StandardMiteTo graph;
    private final BackendTransaction txHandle;
    /**
     * An access-ordered LinkedHashMap used as an LRU cache of vertex objects, bounded in the
     * constructor.
     */
    private final Map<Long, CacheVertex> vertexCache;
    // New and changed relations, by id.
    private final Map<Long, StandardRelation> added;
    // Stored relations whose rows this transaction deleted or changed.
    private final Set<Long> deleted = new HashSet<>();
    // Vertices whose vertex-index entries are rewritten on commit.
    private final Set<Long> dirtyVertices = new HashSet<>();
    private boolean open = true;

    public StandardMiteToTx(StandardMiteTo graph, int vertexCacheSize, int dirtyVertexSize) {
        this.graph = graph;
        this.txHandle = graph.newBackendTransaction();
        // dirtyVertexSize is only the initial capacity of added. It does not limit how many
        // changes it holds.
        this.added = new LinkedHashMap<>(dirtyVertexSize);
        // With access order true, lookups refresh an entry, and the least recently used vertex is
        // evicted once the size exceeds vertexCacheSize. Example with size 2: touching 1, 2, 1 and
        // then 3 evicts 2, and a later vertex(2) builds a new CacheVertex.
        this.vertexCache = new LinkedHashMap<Long, CacheVertex>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, CacheVertex> eldest) {
                return size() > vertexCacheSize;
            }
        };
    }

    public MiteToVertex addVertex(String label) {
        Preconditions.checkArgument(graph.containsVertexLabel(label), "no such vertexLabel:" + label);
        CacheVertex vertex = vertex(graph.getIDManager().nextId());
        // Registering the id first makes dirtyVertices.add return false inside the following
        // change calls. So no deletion is queued for vertex-index entries of a vertex that has
        // none stored.
        dirtyVertices.add(vertex.longId());
        addProperty(vertex, BaseKey.VertexExists, true);
        addProperty(vertex, BaseKey.VertexLabelProperty, label);
        return vertex;
    }

    public <V> StandardVertexProperty<V> addProperty(CacheVertex vertex, PropertyKey key, V value) {
        StandardVertexProperty<V> property = new StandardVertexProperty<>(this, graph.getIDManager().nextId(), (InternalRelationType) key, vertex, (V) verifyAttribute(key, value));
        // false: a new relation has no stored rows to delete.
        change(property, false);
        return property;
    }

    public StandardEdge addEdge(CacheVertex outVertex, String label, CacheVertex inVertex) {
        StandardEdge edge = new StandardEdge(this, graph.getIDManager().nextId(), (InternalRelationType) getRelationType(label), outVertex, inVertex);
        change(edge, false);
        return edge;
    }

    /**
     * The transaction's object for the vertex, whether or not it exists.
     */
    public CacheVertex vertex(long id) {
        // computeIfAbsent also refreshes the entry's place in the LRU order.
        return vertexCache.computeIfAbsent(id, vertexId -> new CacheVertex(this, vertexId));
    }

    /**
     * The vertex, or null when it does not exist.
     */
    public MiteToVertex getVertex(long id) {
        CacheVertex vertex = vertex(id);
        return vertex.exists() ? vertex : null;
    }

    public RelationType getRelationType(String name) {
        Object type = graph.getSchema().get(name);
        // A missing name, or a schema entry that is not a relation type, gives null.
        return type instanceof RelationType ? (RelationType) type : null;
    }

    public PropertyKey getPropertyKey(String name) {
        RelationType type = getRelationType(name);
        // An edge label gives null here, as does any other relation type that is not a property
        // key.
        return type instanceof PropertyKey ? (PropertyKey) type : null;
    }

    @Override
    public RelationType getExistingRelationType(long id) {
        return graph.getRelationType(id);
    }

    public BackendTransaction getTxHandle() {
        return txHandle;
    }

    public StandardMiteTo getGraph() {
        return graph;
    }

    public MiteToMultiVertexQuery multiQuery() {
        return new MultiVertexCentricQueryBuilder(this);
    }

    public CompositeIndexQueryBuilder compositeIndexQuery() {
        return new CompositeIndexQueryBuilder(this, graph.getIndexSerializer());
    }

    /**
     * The value in the key's data type: as it is, or a String or Number turned into that type.
     */
    public Object verifyAttribute(PropertyKey key, Object value) {
        Class<?> dataType = key.dataType();
        // A value already of the key's type is returned unchanged.
        if (dataType.isInstance(value)) {
            return value;
        }
        if (value instanceof String || value instanceof Number) {
            String text = value.toString();
            // Example with an Integer key: "42" becomes 42 and 3.9 becomes 3 through intValue. A
            // malformed string throws NumberFormatException, which is itself an
            // IllegalArgumentException.
            if (dataType == Integer.class) return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
            if (dataType == Long.class) return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            // A Double key goes through the text, so an Integer 5 becomes 5.0.
            if (dataType == Double.class) return Double.valueOf(text);
            // Boolean.valueOf is true only for "true" in any case, so "yes" gives false. A Number
            // for a Boolean key falls through and throws.
            if (dataType == Boolean.class && value instanceof String) return Boolean.valueOf(text);
        }
        // null also ends here, because isInstance(null) is false and null is neither a String nor
        // a Number.
        throw new IllegalArgumentException("Value [" + value + "] is not of type " + dataType.getSimpleName() + " of key " + key.name());
    }

    /**
     * The vertex's relations in the slices: stored rows, less those this transaction deleted or
     * changed, plus its new and changed relations whose column falls in a slice.
     */
    public List<StandardRelation> relations(CacheVertex vertex, List<SliceQuery> slices, int limit) {
        List<StandardRelation> relations = new ArrayList<>();
        for (SliceQuery slice : slices) {
            for (Entry entry : vertex.loadRelations(slice)) {
                StandardRelation relation = graph.getRelationSerializer().readRelation(vertex, entry, this);
                // A stored id appears in deleted once this transaction has removed or changed that
                // relation. A changed version comes back through added below.
                if (!deleted.contains(relation.longId())) {
                    relations.add(relation);
                }
            }
            for (StandardRelation relation : added.values()) {
                // For each end of a pending relation that lies on this vertex, the first buffer
                // written for that position is tested against the slice. Edges have two ends and
                // properties one.
                for (int position = 0; position < (relation.isEdge() ? 2 : 1); position++) {
                    if (relation.getVertex(position).equals(vertex)
                            && slice.contains(BackendTransaction.column(graph.getRelationSerializer().writeRelation(relation, position, this)[0], 8))) {
                        relations.add(relation);
                    }
                }
            }
        }
        // The limit applies after all slices are merged, with stored rows before pending ones
        // within each slice. For example, with limit 10 and 25 collected, the first 10 are
        // returned as a subList view.
        return relations.size() > limit ? relations.subList(0, limit) : relations;
    }

    /**
     * Records a new (stored false) or changed relation. Before the first change of a stored one,
     * its rows and index entries are queued for deletion as they stand; before the first change of
     * a vertex's properties, that vertex's vertex-index entries.
     */
    public void change(StandardRelation relation, boolean stored) {
        // Only the first change to any property of a vertex queues deletion of its vertex-index
        // entries, since later add calls return false.
        if (relation instanceof StandardVertexProperty && dirtyVertices.add(relation.getVertex(0).longId())) {
            index(relation.getVertex(0), true);
        }
        // No rows are deleted for an id already in added, whether it is new in this transaction or
        // already changed. So removing a relation created here queues no deletion.
        if (stored && !added.containsKey(relation.longId()) && deleted.add(relation.longId())) {
            mutate(relation, true);
        }
        // put replaces by id, so commit writes the latest object for each id.
        added.put(relation.longId(), relation);
    }

    public void removeRelation(StandardRelation relation) {
        change(relation, true);
        // Dropping the relation from added keeps commit from rewriting it. A stored id stays in
        // deleted, so reads keep hiding it.
        added.remove(relation.longId());
    }

    private void mutate(StandardRelation relation, boolean delete) {
        for (int position = 0; position < (relation.isEdge() ? 2 : 1); position++) {
            StaticBuffer[] row = graph.getRelationSerializer().writeRelation(relation, position, this);
            // A null value marks that row key for deletion.
            txHandle.mutateEdge(row[0], delete ? null : row[1]);
        }
        index(relation, delete);
    }

    private void index(MiteToElement element, boolean delete) {
        for (StaticBuffer[] entry : graph.getIndexSerializer().getIndexEntries(element)) {
            // The first two buffers form the index key and the third is the value. Deletion passes
            // null as the value.
            txHandle.mutateIndex(entry[0], entry[1], delete ? null : entry[2]);
        }
    }

    public void commit() {
        // Pending relations are written in the order they were first recorded, because putting an
        // existing id again keeps its position.
        for (StandardRelation relation : added.values()) {
            mutate(relation, false);
        }
        for (long id : dirtyVertices) {
            CacheVertex vertex = vertex(id);
            // A vertex that no longer exists keeps only the earlier deletion of its index entries
            // and gets no new ones.
            if (vertex.exists()) {
                index(vertex, false);
            }
        }
        txHandle.commit();
        // open turns false only after the backend commit returns, so if the commit throws, the
        // transaction still reports open.
        open = false;
    }

    public void rollback() {
        txHandle.rollback();
        open = false;
    }

    public void close() {
        // close always rolls back, so changes are kept only by calling commit first.
        rollback();
    }

    public boolean isOpen() {
        return open;
    }
}
