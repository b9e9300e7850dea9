/*
 * Drives MiteToExample.runDelete against property, edge and vertex targets. Each call takes a
 * condition string of semicolon-separated "key,op,value" triples and returns how many elements it
 * removed. After each call the test opens a fresh transaction and checks both the graph and its
 * composite indexes. The first test chains three deletes over one small graph, so later assertions
 * depend on earlier removals. The second removes 1200 vertices and checks that no vertex-exists
 * rows remain.
 */
package org.miteto.graphdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.junit.jupiter.api.Test;
import org.miteto.core.MiteToVertex;
import org.miteto.core.attribute.Geoshape;
import org.miteto.example.MiteToExample;
import org.miteto.graphdb.database.StandardMiteTo;
import org.miteto.graphdb.olap.VertexJobConverter;
import org.miteto.graphdb.transaction.StandardMiteToTx;

class BatchDeleteJobTest {

    /**
     * JUnit makes a new instance for each test, so each test starts from a newly opened graph.
     */
    private final StandardMiteTo graph = MiteToExample.openGraph();

    @Test
    void deletesPropertiesEdgesAndVerticesThatMeetConditions() {
        StandardMiteToTx tx = graph.buildTransaction().start();
        MiteToVertex young = tx.addVertex("person");
        young.property("name", "young");
        young.property("age", 20);
        young.property("created", new Date(1000));
        young.property("place", Geoshape.point(1.5f, 2.5f));
        MiteToVertex old = tx.addVertex("person");
        old.property("age", 40);
        old.property("created", new Date(1000));
        young.addEdge("knows", old, "weight", 2);
        old.addEdge("knows", young, "weight", 8);
        tx.commit();

        // Both conditions must hold on the same vertex. Young matches, so its created and place
        // properties go (count 2). Old has no place, so its created stays.
        assertEquals(2, MiteToExample.runDelete(graph, "property", null, "created,lt,3000;place,eq,1.5:2.5"));
        tx = graph.buildTransaction().start();
        // Only the two untouched keys remain on young.
        assertTrue(tx.getVertex(young.longId()).keys().equals(java.util.Set.of("name", "age")));
        assertEquals(new Date(1000), tx.getVertex(old.longId()).value("created"));

        // Of weights 2 and 8, only 2 is below 5, so one edge goes.
        assertEquals(1, MiteToExample.runDelete(graph, "edge", "knows", "weight,lt,5"));
        tx = graph.buildTransaction().start();
        assertEquals(8, (int) tx.getVertex(young.longId()).edges(Direction.BOTH).next().value("weight"));
        // The removed edge's composite index entry for weight 2 is gone as well.
        assertTrue(tx.compositeIndexQuery().keys("weight").has(2).edges().getAll().isEmpty());

        // Only young (age 20) is under 30.
        assertEquals(1, MiteToExample.runDelete(graph, "vertex", "person", "age,lt,30"));
        tx = graph.buildTransaction().start();
        assertNull(tx.getVertex(young.longId()));
        // Young's removal also drops its weight-8 edge from old's side.
        assertTrue(!tx.getVertex(old.longId()).edges(Direction.BOTH).hasNext());
        assertTrue(tx.compositeIndexQuery().keys("name", "age").has("young", 20).vertices().getAll().isEmpty());
        // A condition without an operator and value is rejected.
        assertThrows(IllegalArgumentException.class, () -> MiteToExample.runDelete(graph, "vertex", "person", "age"));
    }

    @Test
    void commitsRemovalsInBatches() {
        StandardMiteToTx tx = graph.buildTransaction().start();
        // Every one of the 1200 vertices meets age < 30.
        for (int i = 0; i < 1200; i++) {
            tx.addVertex("person").property("age", 1);
        }
        tx.commit();
        assertEquals(1200, MiteToExample.runDelete(graph, "vertex", "person", "age,lt,30"));
        // No row is left that the vertex-exists scan would report.
        assertTrue(graph.buildTransaction().start().getTxHandle().getKeys(VertexJobConverter.VERTEX_EXISTS_QUERY).isEmpty());
    }
}
