/*
 * Presents one stored vertex of a transaction as a TinkerPop vertex whose rows sit in the edge
 * store under a key built from its id. Every read ends in loadRelations. That method answers from
 * an earlier cached slice that subsumes the request, or else queries the store and caches the
 * result. The cache lasts as long as the object, so a slice already read keeps answering after
 * other transactions commit. Property, edge and neighbour accessors build a
 * VertexCentricQueryBuilder over this vertex. Writes and removals are handed to the owning
 * transaction.
 */
package org.miteto.graphdb.vertices;

import com.google.common.collect.Iterators;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;
import org.miteto.core.MiteToEdge;
import org.miteto.diskstorage.Entry;
import org.miteto.diskstorage.EntryList;
import org.miteto.diskstorage.StaticBuffer;
import org.miteto.diskstorage.keycolumnvalue.SliceQuery;
import org.miteto.diskstorage.util.StaticArrayBuffer;
import org.miteto.graphdb.internal.InternalVertex;
import org.miteto.graphdb.internal.RelationCategory;
import org.miteto.graphdb.query.vertex.VertexCentricQueryBuilder;
import org.miteto.graphdb.relations.StandardEdge;
import org.miteto.graphdb.relations.StandardRelation;
import org.miteto.graphdb.relations.StandardVertexProperty;
import org.miteto.graphdb.transaction.StandardMiteToTx;
import org.miteto.graphdb.types.system.BaseKey;
import org.miteto.graphdb.types.vertices.VertexLabelVertex;

/**
 * A vertex of a transaction; it reads its rows by slices, through its query cache.
 */
public class CacheVertex implements InternalVertex {

    // Below Integer.MAX_VALUE, so that RowQuery does not cap it at the edge threshold.
    private static final SliceQuery WHOLE_VERTEX = new SliceQuery(new StaticArrayBuffer(new byte[0]), new StaticArrayBuffer(new byte[] {(byte) 0xFF})).setLimit(Integer.MAX_VALUE - 1);

    /**
     * Owning transaction: supplies the graph, schema and store handle, and receives every edge and
     * property this vertex creates.
     */
    private final StandardMiteToTx tx;
    private final long id;
    /**
     * Row-key prefix for this vertex, taken from the ID manager's byte form of the id once in the
     * constructor and passed to every store query.
     */
    private final StaticBuffer key;
    /**
     * Slices already read, keyed by their SliceQuery. Entries are only added or overwritten, never
     * evicted, so the map grows by one for each distinct slice fetched from the store.
     */
    private final Map<SliceQuery, EntryList> queryCache = new HashMap<>();

    public CacheVertex(StandardMiteToTx tx, long id) {
        this.tx = tx;
        this.id = id;
        this.key = new StaticArrayBuffer(tx.getGraph().getIDManager().getByte(id));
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
    public InternalVertex it() {
        return this;
    }

    public VertexCentricQueryBuilder query() {
        return new VertexCentricQueryBuilder(tx, this);
    }

    /**
     * Seeds the cache from outside; a put under an equal query replaces the earlier entry.
     */
    public void addToQueryCache(SliceQuery query, EntryList entries) {
        queryCache.put(query, entries);
    }

    /**
     * The stored rows in the slice: from a cached slice that subsumes it, else from the store.
     */
    public EntryList loadRelations(SliceQuery query) {
        // Scans in HashMap order, so when several cached slices subsume the query, the first one
        // met answers it.
        for (Map.Entry<SliceQuery, EntryList> cached : queryCache.entrySet()) {
            if (cached.getKey().subsumes(query)) {
                EntryList entries = new EntryList();
                for (Entry entry : cached.getValue()) {
                    // Keeps only rows inside the requested column range, in cached order, up to
                    // the query's limit. For example, a cached slice of 5 rows and a query with
                    // limit 2 give the first 2 rows that fall in range.
                    if (entries.size() < query.getLimit() && query.contains(entry.getColumn())) {
                        entries.add(entry);
                    }
                }
                // The filtered copy is returned without being cached; the wider slice stays the
                // cache entry.
                return entries;
            }
        }
        // Miss: reads this vertex's rows for the slice from the store and caches them under this
        // exact query, so later equal or narrower queries are served from memory.
        EntryList entries = tx.getTxHandle().edgeStoreQuery(key, query);
        queryCache.put(query, entries);
        return entries;
    }

    public boolean exists() {
        // The vertex counts as existing only while at least one VertexExists property row is
        // found.
        return !query().type(BaseKey.VertexExists).relations(RelationCategory.PROPERTY).isEmpty();
    }

    public VertexLabelVertex vertexLabel() {
        // The label's name is stored as the VertexLabelProperty value; that value is looked up in
        // the schema and the result cast to VertexLabelVertex.
        return (VertexLabelVertex) tx.getGraph().getSchema().get(value(BaseKey.VertexLabelProperty.name()));
    }

    @Override
    public String label() {
        return vertexLabel().name();
    }

    @Override
    public Edge addEdge(String label, Vertex inVertex, Object... keyValues) {
        // The in-vertex must be a CacheVertex; any other Vertex implementation fails this cast.
        StandardEdge edge = tx.addEdge(this, label, (CacheVertex) inVertex);
        // The key/value pairs become properties of the new edge once it exists.
        edge.attachProperties(keyValues);
        return edge;
    }

    /**
     * Replaces the key's values; keyValues are the new property's meta-properties.
     */
    @Override
    public <V> VertexProperty<V> property(String key, V value, Object... keyValues) {
        // Every existing value of the key is removed first, so the key ends with a single value
        // whatever its cardinality.
        properties(key).forEachRemaining(Property::remove);
        StandardVertexProperty<V> property = tx.addProperty(this, tx.getPropertyKey(key), value);
        property.attachProperties(keyValues);
        return property;
    }

    @Override
    public <V> VertexProperty<V> property(VertexProperty.Cardinality cardinality, String key, V value, Object... keyValues) {
        // The cardinality argument is ignored; this always takes the replacing path above.
        return property(key, value, keyValues);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> Iterator<VertexProperty<V>> properties(String... keys) {
        // Raw cast: the builder's cached properties are returned as the interface's VertexProperty
        // iterator.
        return (Iterator) query().labels(keys).propertiesCache().iterator();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<Edge> edges(Direction direction, String... labels) {
        return (Iterator) query().direction(direction).labels(labels).edgesCache().iterator();
    }

    @Override
    public Iterator<Vertex> vertices(Direction direction, String... labels) {
        // Lazily maps each matching edge to its far end via otherVertex, so nothing is read until
        // the iterator advances.
        return Iterators.transform(edges(direction, labels), edge -> ((MiteToEdge) edge).otherVertex(this));
    }

    /**
     * Removes every relation of the vertex, its existence included.
     */
    @Override
    public void remove() {
        // Fetches every relation the transaction finds in the WHOLE_VERTEX slice, with
        // Integer.MAX_VALUE as the count limit, and removes each one.
        tx.relations(this, Collections.singletonList(WHOLE_VERTEX), Integer.MAX_VALUE).forEach(StandardRelation::remove);
    }

    @Override
    public Graph graph() {
        // Any TinkerPop code that needs the owning Graph fails on these vertices.
        throw new UnsupportedOperationException("MiteTo is not a TinkerPop Graph");
    }

    @Override
    public boolean equals(Object other) {
        // ElementHelper compares element kind and id, so vertices with the same id read in
        // different transactions are equal; the tests rely on this.
        return ElementHelper.areEqual(this, other);
    }

    @Override
    public int hashCode() {
        // Derived from the id, matching the id-based equals.
        return ElementHelper.hashCode(this);
    }

    @Override
    public String toString() {
        return StringFactory.vertexString(this);
    }
}
