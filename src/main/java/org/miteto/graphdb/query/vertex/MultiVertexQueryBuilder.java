/*
 * Builds and runs a two-stage edge query over a fixed set of start vertices. The fluent methods
 * collect start vertices, edge labels, edge and vertex property conditions, a direction and a
 * limit. edges() first asks the transaction's multi-query for matching edges and groups each start
 * vertex's edges by their far endpoint. When vertex labels, vertex conditions or withProperty are
 * given, it then runs a second multi-query over those endpoints, and only edges whose far endpoint
 * survives are kept. All settings live in mutable builder fields, so they must be set before
 * edges() is called.
 */
package org.miteto.graphdb.query.vertex;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.miteto.core.MiteToEdge;
import org.miteto.core.MiteToMultiVertexQuery;
import org.miteto.core.MiteToRelation;
import org.miteto.core.MiteToVertex;
import org.miteto.core.MultiQueryEdgeResult;
import org.miteto.core.attribute.Cmp;
import org.miteto.graphdb.internal.InternalVertex;
import org.miteto.graphdb.query.MiteToPredicate;
import org.miteto.graphdb.query.condition.PredicateCondition;
import org.miteto.graphdb.transaction.StandardMiteToTx;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiVertexQueryBuilder {

    private static final Logger logger = LoggerFactory.getLogger(MultiVertexQueryBuilder.class);
    private StandardMiteToTx tx;
    private final List<PredicateCondition<String, MiteToRelation>> vertexPropertyConditions = Lists.newArrayList();
    private final List<String> vertexLabels = Lists.newArrayList();
    private final List<PredicateCondition<String, MiteToRelation>> edgePropertyConditions = Lists.newArrayList();
    private final List<String> edgeLabels = Lists.newArrayList();
    /**
     * Defaults to OUT, so unless direction() is called only outgoing edges of the start vertices
     * are queried.
     */
    private Direction dir = Direction.OUT;
    /**
     * Integer.MAX_VALUE leaves the edge count effectively uncapped until limit() is called; the
     * value is given only to the edge query, not to the neighbour query.
     */
    private int limit = Integer.MAX_VALUE;
    /**
     * A set, so adding the same vertex twice keeps one entry; each entry becomes a key in the
     * result map built by edges().
     */
    private final Set<InternalVertex> vertices = Sets.newHashSet();

    public MultiVertexQueryBuilder(StandardMiteToTx tx) {
        Preconditions.checkArgument(tx != null, "tx is null.");
        this.tx = tx;
    }

    public MultiVertexQueryBuilder addAllVertices(Collection<? extends Vertex> vertices) {
        for (Vertex v : vertices) {
            addVertex(v);
        }
        return this;
    }

    public MultiVertexQueryBuilder addVertex(Vertex vertex) {
        // The asserts only run when assertions are enabled. Without them, a null argument fails
        // with NullPointerException at it(), and any other vertex type fails the cast with
        // ClassCastException. What gets stored is the return value of it(), not the argument.
        assert vertex != null;
        assert vertex instanceof InternalVertex;
        vertices.add(((InternalVertex) vertex).it());
        return this;
    }

    public MultiVertexQueryBuilder addVertexLabels(Collection<String> vertexLabels) {
        for (String vertexLabel : vertexLabels) {
            addVertexLabel(vertexLabel);
        }
        return this;
    }

    public MultiVertexQueryBuilder addVertexLabel(String vertexLabel) {
        // A null or blank label, or one the graph does not define, throws
        // IllegalArgumentException; repeated valid labels are kept as duplicates in the list.
        Preconditions.checkArgument(vertexLabel != null && !vertexLabel.trim().isEmpty(), "invalid vertexLabel.");
        Preconditions.checkArgument(tx.getGraph().containsVertexLabel(vertexLabel), "no such vertexLabel:" + vertexLabel);
        this.vertexLabels.add(vertexLabel);
        return this;
    }

    public MultiVertexQueryBuilder addEdgeLabels(Collection<String> edgeLabels) {
        for (String edgeLabel : edgeLabels) {
            addEdgeLabel(edgeLabel);
        }
        return this;
    }

    public MultiVertexQueryBuilder addEdgeLabel(String edgeLabel) {
        // Same checks as for vertex labels, applied against the graph's edge labels.
        Preconditions.checkArgument(edgeLabel != null && !edgeLabel.trim().isEmpty(), "invalid edgeLabel.");
        Preconditions.checkArgument(tx.getGraph().containsEdgeLabel(edgeLabel), "no such edgeLabel:" + edgeLabel);
        this.edgeLabels.add(edgeLabel);
        return this;
    }


    public MultiVertexQueryBuilder hasVertexProperty(String key) {
        // Presence is written as a NOT_EQUAL-null comparison, and absence below as EQUAL-null, so
        // both go through the same predicate path as value checks.
        return hasVertexProperty(key, Cmp.NOT_EQUAL, null);
    }

    public MultiVertexQueryBuilder hasNotVertexProperty(String key) {
        return hasVertexProperty(key, Cmp.EQUAL, null);
    }

    public MultiVertexQueryBuilder hasVertexProperty(String key, Object value) {
        return hasVertexProperty(key, Cmp.EQUAL, value);
    }

    /**
     * Conditions are only collected here; edges() applies them to the far endpoints of matched
     * edges, never to the start vertices themselves.
     */
    public MultiVertexQueryBuilder hasVertexProperty(String key, MiteToPredicate predicate, Object value) {
        vertexPropertyConditions.add(new PredicateCondition<>(key, predicate, value));
        return this;
    }

    public MultiVertexQueryBuilder hasEdgeProperty(String key) {
        return hasEdgeProperty(key, Cmp.NOT_EQUAL, null);
    }

    public MultiVertexQueryBuilder hasNotEdgeProperty(String key) {
        return hasEdgeProperty(key, Cmp.EQUAL, null);
    }

    public MultiVertexQueryBuilder hasEdgeProperty(String key, Object value) {
        return hasEdgeProperty(key, Cmp.EQUAL, value);
    }

    public MultiVertexQueryBuilder hasEdgeProperty(String key, MiteToPredicate predicate, Object value) {
        // Edge conditions are sent inside the first query of edges(), together with edge labels,
        // direction and limit.
        edgePropertyConditions.add(new PredicateCondition<>(key, predicate, value));
        return this;
    }

    public MultiVertexQueryBuilder direction(Direction dir) {
        Preconditions.checkArgument(dir != null, "direction is null.");
        this.dir = dir;
        return this;
    }

    public MultiVertexQueryBuilder limit(int limit) {
        // Zero is rejected as well as negative values.
        Preconditions.checkArgument(limit > 0, "limit is less than 0.");
        this.limit = limit;
        return this;
    }

    public EdgeQueryResult edges(boolean withProperty) {
        MiteToMultiVertexQuery edgeQuery = tx.multiQuery().addAllVertices(this.vertices).direction(this.dir).limit(this.limit);
        for (PredicateCondition edgeProCond : this.edgePropertyConditions) {
            edgeQuery.has(edgeProCond.getKey().toString(), edgeProCond.getPredicate(), edgeProCond.getValue());
        }
        // With no edge labels, no type restriction is sent, so edges of any label can match.
        if (!this.edgeLabels.isEmpty()) {
            String[] eLabels = new String[this.edgeLabels.size()];
            edgeQuery.types(this.edgeLabels.toArray(eLabels));
        }
        MultiQueryEdgeResult queryResults = edgeQuery.edgesv2();
        Map<MiteToVertex, Iterable<MiteToEdge>> fitEdges = queryResults.getResults();
        Map<MiteToVertex, Map<MiteToVertex, Collection<MiteToEdge>>> vertexEdges =
                new HashMap<>(fitEdges.size());
        // Union of far endpoints across all start vertices, so the second stage needs one query
        // rather than one per start vertex.
        Set<MiteToVertex> otherVertices = Sets.newHashSet();
        //初筛
        for (Map.Entry<MiteToVertex, Iterable<MiteToEdge>> entry : fitEdges.entrySet()) {
            //对于给定的一个顶点所有满足条件的边
            Map<MiteToVertex, Collection<MiteToEdge>> singleVertexEdges = Maps.newHashMap();
            for (MiteToEdge edge : entry.getValue()) {
                // Edges are grouped by far endpoint so that stage two can keep or drop every edge
                // to a neighbour at once; the per-neighbour hash set collapses repeated edges.
                MiteToVertex otherVertex = edge.otherVertex(entry.getKey());
                otherVertices.add(otherVertex);
                Collection<MiteToEdge> vertexEdgeCol = singleVertexEdges.get(otherVertex);
                if (vertexEdgeCol == null) {
                    singleVertexEdges.put(otherVertex, Sets.newHashSet(edge));
                } else {
                    vertexEdgeCol.add(edge);
                    singleVertexEdges.put(otherVertex, vertexEdgeCol);
                }
            }
            vertexEdges.put(entry.getKey(), singleVertexEdges);
        }

        // Every start vertex is seeded with an empty set, so a vertex with no surviving edges
        // still appears as a key, including in both early returns.
        Map<MiteToVertex, Collection<MiteToEdge>> results = Maps.newHashMap();
        for (MiteToVertex vertex : vertices) {
            results.put(vertex, new HashSet<>());
        }

        // No far endpoints means no edge matched, so the second query over an empty vertex set is
        // skipped.
        if (otherVertices.isEmpty()) {
            return new EdgeQueryResult(queryResults.getDiscardVertex(), results);
        }

        //进一步满足
        Set<MiteToVertex> otherSatisfyVertices;
        // With no vertex filter and no property loading requested, every neighbour counts as
        // satisfying and the second query is skipped entirely.
        if (this.vertexPropertyConditions.isEmpty() && this.vertexLabels.isEmpty() && !withProperty) {
            otherSatisfyVertices = otherVertices;
        } else {
            MiteToMultiVertexQuery vertexQuery = tx.multiQuery().addAllVertices(otherVertices);
            for (PredicateCondition vertexProCond : this.vertexPropertyConditions) {
                vertexQuery.has(vertexProCond.getKey().toString(), vertexProCond.getPredicate(),
                        vertexProCond.getValue());
            }
            if (!this.vertexLabels.isEmpty()) {
                String[] vLabels = new String[this.vertexLabels.size()];
                vertexQuery.labels(this.vertexLabels.toArray(vLabels));
            }
            // withProperty is passed through to satisfiedVertices. An empty answer means no edge
            // can survive, so the seeded all-empty map is returned.
            otherSatisfyVertices = vertexQuery.satisfiedVertices(withProperty);
            if (otherSatisfyVertices.isEmpty()) {
                return new EdgeQueryResult(queryResults.getDiscardVertex(), results);
            }
        }

        // Example: start vertex A has edges e1 and e2 to B and e3 to C. If only B is in
        // otherSatisfyVertices, A's seeded empty set is replaced by {e1, e2}, and e3 is dropped.
        for (Map.Entry<MiteToVertex, Map<MiteToVertex, Collection<MiteToEdge>>> entry :
                vertexEdges.entrySet()) {
            Map<MiteToVertex, Collection<MiteToEdge>> otherVertexEdges = entry.getValue();
            Map<MiteToVertex, Collection<MiteToEdge>> otherSatisfyVertexEdges = Maps.newHashMap();
            otherVertexEdges.entrySet().forEach(e -> {
                if (otherSatisfyVertices.contains(e.getKey())) {
                    otherSatisfyVertexEdges.put(e.getKey(), e.getValue());
                }
            });
            Set<MiteToEdge> resultEdges = Sets.newHashSet();
            otherSatisfyVertexEdges.values().forEach(value -> resultEdges.addAll(value));
            results.put(entry.getKey(), resultEdges);
        }
        // The discarded vertices reported by the edge query are passed through unchanged in all
        // three returns.
        return new EdgeQueryResult(queryResults.getDiscardVertex(), results);
    }
}
