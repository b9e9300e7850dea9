/*
 * Exercises composite index lookups through tx.compositeIndexQuery(). keys(...) names the indexed
 * keys, each has(...) adds one value tuple in that key order, and vertices(), edges() or
 * properties() runs the lookup. Results come back grouped per tuple through get(...) or all
 * together through getAll(). write() seeds two persons, a meta-property and an edge, commits them
 * and returns a fresh transaction, so lookups read stored index rows. The remaining tests check
 * that index entries follow changes and removals, and that malformed lookups fail.
 */
package org.miteto.graphdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.miteto.core.MiteToVertex;
import org.miteto.example.MiteToExample;
import org.miteto.graphdb.database.StandardMiteTo;
import org.miteto.graphdb.transaction.StandardMiteToTx;

class CompositeIndexTest {

    /**
     * A new instance per test, so each test gets its own graph.
     */
    private final StandardMiteTo graph = MiteToExample.openGraph();
    private MiteToVertex a;
    private MiteToVertex b;

    /**
     * Also sets fields a and b, which the tests compare results against.
     */
    private StandardMiteToTx write() {
        StandardMiteToTx tx = graph.buildTransaction().start();
        a = tx.addVertex("person");
        // "source" becomes a meta-property on a's name, indexed so the properties() lookup below
        // can find it.
        a.property("name", "a", "source", "census");
        a.property("age", 1);
        b = tx.addVertex("person");
        b.property("name", "b");
        b.property("age", 2);
        a.addEdge("knows", b, "weight", 5);
        tx.commit();
        return graph.buildTransaction().start();
    }

    private List<?> vertices(StandardMiteToTx tx, Object name, Object age) {
        return tx.compositeIndexQuery().keys("name", "age").has(name, age).vertices().getAll();
    }

    @Test
    void findsVerticesEdgesAndPropertiesByValues() {
        StandardMiteToTx tx = write();
        // Tuples follow the key order (age, name). The tuple (3, "c") matches nothing, so getAll
        // holds only a and b.
        var result = tx.compositeIndexQuery().keys("age", "name").has(1, "a").has(2, "b").has(3, "c").vertices();
        assertEquals(2, result.getAll().size());
        // get returns the matches of one tuple only.
        assertEquals(Arrays.asList(b), result.get(2, "b"));
        assertTrue(result.get(3, "c").isEmpty());
        assertEquals(a, tx.compositeIndexQuery().keys("weight").has(5).edges().get(5).get(0).outVertex());
        // A lookup by the meta-property value returns the name property it hangs on, whose value
        // is "a".
        assertEquals("a", tx.compositeIndexQuery().keys("source").has("census").properties().get("census").get(0).value());
    }

    @Test
    void changedAndRemovedElementsLeaveNoStaleEntry() {
        StandardMiteToTx tx = write();
        // Changing age must drop the ("a", 1) entry and add ("a", 3).
        tx.getVertex(a.longId()).property("age", 3);
        // Removing b must drop its own entry and the weight entry of its edge from a.
        tx.getVertex(b.longId()).remove();
        tx.commit();
        tx = graph.buildTransaction().start();
        assertTrue(vertices(tx, "a", 1).isEmpty());
        assertEquals(Arrays.asList(a), vertices(tx, "a", 3));
        assertTrue(vertices(tx, "b", 2).isEmpty());
        assertTrue(tx.compositeIndexQuery().keys("weight").has(5).edges().getAll().isEmpty());
        // With age gone, a's ("a", 3) entry must vanish even though name remains.
        tx.getVertex(a.longId()).property("age").remove();
        tx.commit();
        assertTrue(vertices(graph.buildTransaction().start(), "a", 3).isEmpty());
    }

    @Test
    void rejectsValuesUnlikeKeysAndKeysWithNoIndex() {
        StandardMiteToTx tx = write();
        // One value for two keys is rejected.
        assertThrows(IllegalArgumentException.class, () -> tx.compositeIndexQuery().keys("name", "age").has("a"));
        // "created" has no composite index, and the lookup fails with NullPointerException when it
        // runs.
        assertThrows(NullPointerException.class, () -> tx.compositeIndexQuery().keys("created").has(1).vertices());
    }
}
