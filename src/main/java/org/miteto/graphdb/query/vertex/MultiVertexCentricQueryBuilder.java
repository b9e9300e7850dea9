/*
 * Collects a set of vertices and the query settings through chained setters, then answers with
 * either edgesv2 or satisfiedVertices. The setters only record state, and nothing is read until
 * one of those two methods runs. Calls to direction, limit, types and labels replace the earlier
 * value, while has and addAllVertices add to what is already there. Both answers filter with the
 * same condition list through matches: edgesv2 applies it to each vertex's edges, and
 * satisfiedVertices applies it to the vertices themselves.
 */
package org.miteto.graphdb.query.vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.miteto.core.MiteToEdge;
import org.miteto.core.MiteToElement;
import org.miteto.core.MiteToMultiVertexQuery;
import org.miteto.core.MiteToVertex;
import org.miteto.core.MultiQueryEdgeResult;
import org.miteto.graphdb.configuration.GraphDatabaseConfiguration;
import org.miteto.graphdb.query.MiteToPredicate;
import org.miteto.graphdb.query.condition.PredicateCondition;
import org.miteto.graphdb.transaction.StandardMiteToTx;
import org.miteto.graphdb.vertices.CacheVertex;

/**
 * The multi-vertex query of a transaction: each vertex's edges of the given types and direction
 * that meet every condition, or the vertices that meet them.
 */
public class MultiVertexCentricQueryBuilder implements MiteToMultiVertexQuery {

    private final StandardMiteToTx tx;
    /**
     * A LinkedHashSet keeps the order in which vertices were first added and holds a vertex added
     * twice only once, so each vertex is processed once.
     */
    private final Set<MiteToVertex> vertices = new LinkedHashSet<>();
    private final List<PredicateCondition<String, MiteToElement>> conditions = new ArrayList<>();
    private Direction direction = Direction.BOTH;
    /**
     * With Integer.MAX_VALUE, min(limit, size) in edgesv2 is always the size, so every matching
     * edge is kept.
     */
    private int limit = Integer.MAX_VALUE;
    private String[] types = new String[0];
    private List<String> labels = new ArrayList<>();

    public MultiVertexCentricQueryBuilder(StandardMiteToTx tx) {
        this.tx = tx;
    }

    @Override
    public MiteToMultiVertexQuery addAllVertices(Collection<? extends Vertex> vertices) {
        // Each element is cast to MiteToVertex, so any other Vertex implementation throws
        // ClassCastException. Repeated calls add to the set.
        vertices.forEach(vertex -> this.vertices.add((MiteToVertex) vertex));
        return this;
    }

    @Override
    public MiteToMultiVertexQuery direction(Direction direction) {
        this.direction = direction;
        return this;
    }

    @Override
    public MiteToMultiVertexQuery limit(int limit) {
        this.limit = limit;
        return this;
    }

    @Override
    public MiteToMultiVertexQuery has(String key, MiteToPredicate predicate, Object value) {
        // Conditions accumulate, and matches requires all of them to hold.
        conditions.add(new PredicateCondition<>(key, predicate, value));
        return this;
    }

    @Override
    public MiteToMultiVertexQuery types(String... types) {
        this.types = types;
        return this;
    }

    @Override
    public MiteToMultiVertexQuery labels(String... labels) {
        // An empty call leaves an empty list, which satisfiedVertices treats as no label filter.
        this.labels = Arrays.asList(labels);
        return this;
    }

    private boolean matches(MiteToElement element) {
        // allMatch on an empty stream is true, so with no has() call every edge or vertex matches.
        return conditions.stream().allMatch(condition -> condition.evaluate(element));
    }

    /**
     * A vertex with at least SUPPRNODE_EDGE_THRESHOLD matching edges is discarded: it gets no
     * edges and is listed in the discard set. The others get at most limit edges.
     */
    @Override
    public MultiQueryEdgeResult edgesv2() {
        // The threshold is read from the global configuration on each call.
        int threshold = GraphDatabaseConfiguration.getConf().get(GraphDatabaseConfiguration.SUPPRNODE_EDGE_THRESHOLD);
        Set<MiteToVertex> discarded = new HashSet<>();
        Map<MiteToVertex, Iterable<MiteToEdge>> results = new HashMap<>();
        for (MiteToVertex vertex : vertices) {
            List<MiteToEdge> edges = new ArrayList<>();
            // The cast assumes every added vertex is a CacheVertex. Direction and types are handed
            // to that vertex's own query, and the conditions are then tested here one edge at a
            // time.
            for (MiteToEdge edge : ((CacheVertex) vertex).query().direction(direction).labels(types).edgesCache()) {
                if (matches(edge)) {
                    edges.add(edge);
                }
            }
            // The threshold counts the edges that matched, before limit is applied. Example with
            // threshold 100 and limit 10: a vertex with 100 matches is discarded, while one with
            // 99 gets its first 10.
            if (edges.size() >= threshold) {
                discarded.add(vertex);
            } else {
                // subList returns a view of edges that keeps the order from edgesCache. A vertex
                // with no matching edges still gets an entry, holding an empty list.
                results.put(vertex, edges.subList(0, Math.min(limit, edges.size())));
            }
        }
        return new MultiQueryEdgeResult(discarded, results);
    }

    /**
     * The vertices with one of the labels, when labels are given, that meet every condition; with
     * withProperty their properties are loaded into their cache first.
     */
    @Override
    public Set<MiteToVertex> satisfiedVertices(boolean withProperty) {
        Set<MiteToVertex> satisfied = new HashSet<>();
        for (MiteToVertex vertex : vertices) {
            if (withProperty) {
                // The returned iterator is ignored. The call is made only for its effect on the
                // vertex, and it runs before the label and condition checks.
                vertex.properties();
            }
            // The label test comes first, so the conditions are evaluated only for vertices whose
            // label passes.
            if ((labels.isEmpty() || labels.contains(vertex.label())) && matches(vertex)) {
                satisfied.add(vertex);
            }
        }
        return satisfied;
    }
}
