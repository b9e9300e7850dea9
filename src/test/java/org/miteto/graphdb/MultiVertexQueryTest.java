/*
 * Tests MultiVertexQueryBuilder, which runs one edge query over several start vertices. It returns
 * an EdgeQueryResult holding each start vertex's matching edges and the set of vertices it
 * discarded. The first test combines an edge-property condition, far-end label and property
 * conditions, a direction and a limit. The second gives one vertex 10000 edges and checks that it
 * is discarded.
 */
package org.miteto.graphdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.junit.jupiter.api.Test;
import org.miteto.core.MiteToVertex;
import org.miteto.core.attribute.Cmp;
import org.miteto.example.MiteToExample;
import org.miteto.graphdb.database.StandardMiteTo;
import org.miteto.graphdb.query.vertex.EdgeQueryResult;
import org.miteto.graphdb.query.vertex.MultiVertexQueryBuilder;
import org.miteto.graphdb.transaction.StandardMiteToTx;

class MultiVertexQueryTest {

    private final StandardMiteTo graph = MiteToExample.openGraph();

    /**
     * Creates a person carrying only an age, the property the far-end condition tests.
     */
    private MiteToVertex person(StandardMiteToTx tx, int age) {
        MiteToVertex vertex = tx.addVertex("person");
        vertex.property("age", age);
        return vertex;
    }

    @Test
    void edgesMeetEdgeAndFarEndConditions() {
        StandardMiteToTx tx = graph.buildTransaction().start();
        MiteToVertex start = person(tx, 0);
        MiteToVertex lonely = person(tx, 0);
        MiteToVertex young = person(tx, 20);
        MiteToVertex old = person(tx, 60);
        // Of start's four edges, only weight 5 and weight 9 to young pass both weight > 2 and age
        // < 40. The weight-1 edge fails on weight, and the edge to old (60) fails on age.
        start.addEdge("knows", young, "weight", 5);
        start.addEdge("knows", young, "weight", 1);
        start.addEdge("knows", old, "weight", 5);
        Object kept = start.addEdge("knows", young, "weight", 9).id();
        // Lonely's only edge leads to old, so it fails the age condition.
        lonely.addEdge("knows", old, "weight", 9);
        tx.commit();
        tx = graph.buildTransaction().start();
        MultiVertexQueryBuilder query = new MultiVertexQueryBuilder(tx).addAllVertices(Arrays.asList(tx.getVertex(start.longId()), tx.getVertex(lonely.longId())))
                .addEdgeLabel("knows").hasEdgeProperty("weight", Cmp.GREATER_THAN, 2).addVertexLabel("person").hasVertexProperty("age", Cmp.LESS_THAN, 40)
                .direction(Direction.OUT).limit(1);
        EdgeQueryResult result = query.edges(false);
        // With limit 1, the single edge kept for start is the weight-9 one.
        assertEquals(kept, result.getResults().get(start).iterator().next().id());
        assertEquals(1, result.getResults().get(start).size());
        // A start vertex with no match still has an entry, holding an empty collection.
        assertTrue(result.getResults().get(lonely).isEmpty());
        // A label missing from the schema is rejected as soon as it is added.
        assertThrows(IllegalArgumentException.class, () -> query.addEdgeLabel("unknown"));
    }

    @Test
    void superNodeIsDiscarded() {
        StandardMiteToTx tx = graph.buildTransaction().start();
        MiteToVertex hub = person(tx, 0);
        MiteToVertex other = person(tx, 0);
        // 10000 edges, the same number RowQuery caps unbounded limits at.
        for (int i = 0; i < 10000; i++) {
            hub.addEdge("knows", other);
        }
        tx.commit();
        tx = graph.buildTransaction().start();
        EdgeQueryResult result = new MultiVertexQueryBuilder(tx).addAllVertices(Collections.singleton(tx.getVertex(hub.longId()))).edges(false);
        // The hub lands in the discard set and gets an empty result instead of its edges.
        assertEquals(Set.of(hub), result.getDiscardVertex());
        assertTrue(result.getResults().get(hub).isEmpty());
    }
}
