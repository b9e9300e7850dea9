/*
 * Tests the storage core. One test checks the byte layout of edge keys from the edge ID manager.
 * Another covers commit, read-back, removal and rollback across transactions. A third checks that
 * a transaction's vertex keeps answering from its cached slice after another transaction commits.
 * key(), bytes() and typeField() rebuild the expected layout by hand: vertex id, a 4-byte field
 * with direction above the type id, an optional sort value, the other vertex id and the edge id.
 */
package org.miteto.graphdb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.junit.jupiter.api.Test;
import org.miteto.core.MiteToVertex;
import org.miteto.core.Multiplicity;
import org.miteto.diskstorage.StaticBuffer;
import org.miteto.example.MiteToExample;
import org.miteto.graphdb.database.StandardMiteTo;
import org.miteto.graphdb.database.management.ManagementSystem;
import org.miteto.graphdb.internal.Order;
import org.miteto.graphdb.relations.StandardEdge;
import org.miteto.graphdb.transaction.StandardMiteToTx;

class StorageCoreTest {

    private final StandardMiteTo graph = MiteToExample.openGraph();

    /**
     * Position 0 gives the out-vertex's key and position 1 the in-vertex's, as the asserts below
     * show.
     */
    private byte[] key(StandardMiteToTx tx, Edge edge, int position) {
        StandardEdge e = (StandardEdge) edge;
        return graph.getEdgeIDManager().getKey(e, e.getType(), position, tx, graph.getRelationSerializer()).as(StaticBuffer.ARRAY_FACTORY);
    }

    /**
     * Concatenates the parts in order into one array.
     */
    private static byte[] bytes(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) all = Bytes.add(all, part);
        return all;
    }

    private static byte[] typeField(int dir, StandardMiteToTx tx, String label) {
        // Direction sits from bit 29 up, OR'ed with the type id and truncated to int. For example
        // OUT (1) gives 0x20000000 | id, and IN (2) gives 0x40000000 | id.
        return Bytes.toBytes((int) (dir << 29 | tx.getRelationType(label).longId()));
    }

    @Test
    void edgeKeysFollowMultiplicityAndSortOrder() {
        ManagementSystem mgmt = graph.openManagement();
        // "rated" allows many edges per pair, sorted ascending by weight.
        mgmt.makeEdgeLabel("rated", Multiplicity.MULTI, Order.ASC, mgmt.getPropertyKey("weight"));
        mgmt.commit();
        StandardMiteToTx tx = graph.buildTransaction().start();
        MiteToVertex a = tx.addVertex("person");
        MiteToVertex b = tx.addVertex("city");
        byte[] aId = Bytes.toBytes(a.longId());
        byte[] bId = Bytes.toBytes(b.longId());
        Edge knows = a.addEdge("knows", b, "weight", 9);
        Edge rated = a.addEdge("rated", b, "weight", 9);
        Edge livesIn = a.addEdge("livesIn", b);
        // XOR with the sign bit makes signed longs sort correctly as unsigned bytes: 9 becomes
        // 0x8000000000000009. The complement gives the descending form.
        byte[] nine = Bytes.toBytes(9L ^ Long.MIN_VALUE);
        byte[] nineFlipped = Bytes.toBytes(~(9L ^ Long.MIN_VALUE));
        // The out side starts with a's id and direction 1. "knows" carries the complemented
        // weight, so its edges sort by weight descending.
        assertArrayEquals(bytes(aId, typeField(1, tx, "knows"), nineFlipped, bId, Bytes.toBytes((long) knows.id())), key(tx, knows, 0));
        // The in side swaps the vertex ids and uses direction 2, keeping the same sort value and
        // edge id.
        assertArrayEquals(bytes(bId, typeField(2, tx, "knows"), nineFlipped, aId, Bytes.toBytes((long) knows.id())), key(tx, knows, 1));
        // The ascending label stores the plain encoded weight.
        assertArrayEquals(bytes(aId, typeField(1, tx, "rated"), nine, bId, Bytes.toBytes((long) rated.id())), key(tx, rated, 0));
        // MANY2ONE is unique OUT: one key per vertex and type there; IN it ends with the other vertex.
        assertArrayEquals(bytes(aId, typeField(1, tx, "livesIn")), key(tx, livesIn, 0));
        assertArrayEquals(bytes(bId, typeField(2, tx, "livesIn"), aId), key(tx, livesIn, 1));
    }

    @Test
    void writesCommitAndReadsBackAcrossTransactions() {
        StandardMiteToTx tx = graph.buildTransaction().start();
        MiteToVertex a = tx.addVertex("person");
        a.property("name", "a", "source", "census");
        MiteToVertex b = tx.addVertex("person");
        MiteToVertex c = tx.addVertex("person");
        // Three edges: a→b weight 1, a→c weight 3, c→b weight 2.
        a.addEdge("knows", b, "weight", 1);
        a.addEdge("knows", c, "weight", 3);
        c.addEdge("knows", b, "weight", 2);
        tx.commit();

        tx = graph.buildTransaction().start();
        MiteToVertex readA = tx.getVertex(a.longId());
        assertEquals("person", readA.label());
        // The meta-property attached at creation is read back from the name property.
        assertEquals("census", readA.property("name").value("source"));
        // Weights come back 3 then 1, the descending order seen in the key layout.
        assertEquals(Lists.newArrayList(3, 1), Lists.newArrayList(readA.edges(Direction.OUT, "knows")).stream().map(e -> e.value("weight")).toList());
        // Index 1 is the weight-1 edge to b; only its weight property is removed, not the edge.
        Lists.newArrayList(readA.edges(Direction.OUT)).get(1).property("weight").remove();
        // Removing c also takes a→c and c→b, leaving a→b as the only edge of both a and b.
        tx.getVertex(c.longId()).remove();
        tx.commit();

        tx = graph.buildTransaction().start();
        assertNull(tx.getVertex(c.longId()));
        Edge left = tx.getVertex(a.longId()).edges(Direction.BOTH).next();
        assertTrue(left.keys().isEmpty());
        assertEquals(a, Lists.newArrayList(tx.getVertex(b.longId()).vertices(Direction.IN)).get(0));
        assertEquals(1, Lists.newArrayList(tx.getVertex(b.longId()).edges(Direction.BOTH)).size());

        // The new vertex, the name change and the new edge all go away with the rollback below.
        MiteToVertex d = tx.addVertex("person");
        tx.getVertex(a.longId()).property("name", "changed");
        tx.getVertex(a.longId()).addEdge("knows", d);
        tx.rollback();
        tx = graph.buildTransaction().start();
        assertNull(tx.getVertex(d.longId()));
        assertEquals("a", tx.getVertex(a.longId()).value("name"));
        assertEquals(1, Lists.newArrayList(tx.getVertex(a.longId()).edges(Direction.BOTH)).size());
    }

    @Test
    void readIsServedFromCachedSliceThatSubsumesIt() {
        StandardMiteToTx tx = graph.buildTransaction().start();
        MiteToVertex a = tx.addVertex("person");
        a.property("age", 1);
        tx.commit();
        StandardMiteToTx reader = graph.buildTransaction().start();
        MiteToVertex cached = reader.getVertex(a.longId());
        // Loads and caches the whole property slice of the reader's vertex.
        cached.properties().next();
        StandardMiteToTx writer = graph.buildTransaction().start();
        writer.getVertex(a.longId()).property("age", 2);
        writer.commit();
        // The age read is subsumed by the cached slice, so the reader still sees 1 after the
        // writer's commit.
        assertEquals(1, (int) cached.value("age"));
        // A new transaction has no cache and reads the committed 2 from the store.
        assertEquals(2, (int) graph.buildTransaction().start().getVertex(a.longId()).value("age"));
    }
}
