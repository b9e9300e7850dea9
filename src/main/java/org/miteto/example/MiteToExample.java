/*
 * Runs the graph end to end in one process. openGraph defines the schema, and main adds four
 * people and a city in one transaction and commits them. Later transactions read that data back,
 * decode HBase results into entries, run composite index lookups, show a rollback, run a
 * multi-vertex edge query with a lowered super-node threshold, and run the batch delete job three
 * times. Sections build on earlier ones: the age change committed midway and each delete carry
 * over to what follows.
 */
package org.miteto.example;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.miteto.core.MiteToVertex;
import org.miteto.core.Multiplicity;
import org.miteto.core.PropertyKey;
import org.miteto.core.attribute.Cmp;
import org.miteto.core.attribute.Geoshape;
import org.miteto.diskstorage.EntryIter;
import org.miteto.diskstorage.configuration.Configuration;
import org.miteto.diskstorage.keycolumnvalue.scan.ScanMetrics;
import org.miteto.graphdb.configuration.GraphDatabaseConfiguration;
import org.miteto.graphdb.database.StandardMiteTo;
import org.miteto.graphdb.database.management.ManagementSystem;
import org.miteto.graphdb.internal.ElementCategory;
import org.miteto.graphdb.internal.Order;
import org.miteto.graphdb.olap.VertexJobConverter;
import org.miteto.graphdb.olap.job.BatchDeleteJob;
import org.miteto.graphdb.query.vertex.EdgeQueryResult;
import org.miteto.graphdb.query.vertex.MultiVertexQueryBuilder;
import org.miteto.graphdb.relations.StandardEdge;
import org.miteto.graphdb.transaction.StandardMiteToTx;

/**
 * Builds a small graph in memory and runs every job on it.
 */
public class MiteToExample {

    public static void main(String[] args) {
        StandardMiteTo graph = openGraph();
        StandardMiteToTx tx = graph.buildTransaction().start();
        MiteToVertex alice = person(tx, "alice", 25);
        MiteToVertex bob = person(tx, "bob", 35);
        MiteToVertex carol = person(tx, "carol", 28);
        MiteToVertex dave = person(tx, "dave", 40);
        // Sets name again, this time with source=census attached as a meta-property, which the
        // bySource property index covers.
        alice.property("name", "alice", "source", "census");
        alice.property("created", new Date(1000));
        // These coordinates are the ones the property-mode delete below names in place,eq,1.5:2.5.
        alice.property("place", Geoshape.point(1.5f, 2.5f));
        // Alice's created value of 1000 and bob's of 5000 fall on either side of the delete
        // condition created < 3000.
        bob.property("created", new Date(5000));
        MiteToVertex paris = tx.addVertex("city");
        paris.property("name", "paris");
        // These weights feed the knows sort key, the weight index, the weight > 2 multi-query
        // filter and the weight < 4 edge delete.
        alice.addEdge("knows", bob, "weight", 5);
        alice.addEdge("knows", carol, "weight", 9);
        alice.addEdge("knows", dave, "weight", 2);
        bob.addEdge("knows", carol, "weight", 3);
        carol.addEdge("knows", alice, "weight", 7);
        dave.addEdge("knows", alice, "weight", 1);
        // livesIn is MANY2ONE, so alice may have only one outgoing livesIn edge.
        alice.addEdge("livesIn", paris);
        tx.commit();

        System.out.println("== Read back in a new transaction");
        // A new transaction reads the committed data by id. alice and the other variables are
        // objects from the earlier transaction and are used only for their ids from here on.
        tx = graph.buildTransaction().start();
        // people keeps these ids for the print calls after each delete.
        MiteToVertex[] people = {tx.getVertex(alice.longId()), tx.getVertex(bob.longId()), tx.getVertex(carol.longId()), tx.getVertex(dave.longId())};
        MiteToVertex a = people[0];
        System.out.println(a + " " + a.label() + " " + Lists.newArrayList(a.properties()));
        System.out.println("meta-properties of name: " + Lists.newArrayList(a.property("name").properties()));
        // The schema sorts knows by weight, descending; alice's outgoing weights are 9 to carol, 5
        // to bob and 2 to dave.
        System.out.println("knows OUT, by weight DESC: " + Lists.newArrayList(a.edges(Direction.OUT, "knows")));
        // Alice's incoming knows edges come from carol (7) and dave (1).
        System.out.println("knows IN: " + Lists.newArrayList(a.edges(Direction.IN, "knows")));
        System.out.println("livesIn OUT: " + Lists.newArrayList(a.vertices(Direction.OUT, "livesIn")));
        StandardEdge edge = (StandardEdge) a.edges(Direction.OUT, "knows").next();
        System.out.println("edge key of " + edge + " at its out vertex: "
                + graph.getEdgeIDManager().getKey(edge, edge.getType(), 0, tx, graph.getRelationSerializer()));

        System.out.println("== EntryIter over two HBase results");
        // Column family that the results' cells are read from.
        byte[] family = Bytes.toBytes("e");
        // Each row key is 8 bytes of vertex key followed by a column, the layout
        // BackendTransaction uses for edge rows. The first result holds two versions of one cell,
        // at timestamps 200 and 100.
        Result first = Result.create(Arrays.asList(new KeyValue(Bytes.toBytes("vertex01col1"), family, Bytes.toBytes("q"), 200L, Bytes.toBytes("new")),
                new KeyValue(Bytes.toBytes("vertex01col1"), family, Bytes.toBytes("q"), 100L, Bytes.toBytes("old"))));
        Result second = Result.create(Arrays.asList(new KeyValue(Bytes.toBytes("vertex02col2"), family, Bytes.toBytes("r"), 1L, Bytes.toBytes("v"))));
        EntryIter.toEntryList(new EntryIter(Arrays.asList(first, second), family))
                .forEach(e -> System.out.println(Bytes.toString(e.getColumn().as(e.ARRAY_FACTORY)) + " -> " + Bytes.toString(e.getValue().as(e.ARRAY_FACTORY))));

        System.out.println("== Composite index lookups");
        // Three value tuples are queried; (99, nobody) matches no vertex.
        System.out.println("(age, name) in (25, alice), (35, bob), (99, nobody): " + tx.compositeIndexQuery().keys("age", "name").has(25, "alice").has(35, "bob").has(99, "nobody").vertices().getAll());
        // get picks the result of one queried tuple out of the whole lookup.
        System.out.println("get(25, alice): " + tx.compositeIndexQuery().keys("age", "name").has(25, "alice").has(99, "nobody").vertices().get(25, "alice"));
        System.out.println("get(99, nobody): " + tx.compositeIndexQuery().keys("age", "name").has(25, "alice").has(99, "nobody").vertices().get(99, "nobody"));
        // Only alice's edge to bob has weight 5.
        System.out.println("edges with weight 5: " + tx.compositeIndexQuery().keys("weight").has(5).edges().getAll());
        // Finds the name property whose meta-property source is census.
        System.out.println("properties with source census: " + tx.compositeIndexQuery().keys("source").has("census").properties().getAll());
        // Changing age affects alice's byNameAge row; after the commit, the next print queries
        // both the old and the new age.
        a.property("age", 26);
        tx.commit();
        tx = graph.buildTransaction().start();
        System.out.println("after age 25 -> 26, (alice, 25): " + tx.compositeIndexQuery().keys("name", "age").has("alice", 25).vertices().getAll()
                + ", (alice, 26): " + tx.compositeIndexQuery().keys("name", "age").has("alice", 26).vertices().getAll());

        System.out.println("== Rollback");
        // eve and her edge live only in this transaction's pending writes. After rollback, the
        // next transaction looks her up by an id that was never committed.
        MiteToVertex eve = person(tx, "eve", 22);
        tx.getVertex(alice.longId()).addEdge("knows", eve, "weight", 4);
        tx.rollback();
        tx = graph.buildTransaction().start();
        // Alice has 5 committed knows edges, 3 out and 2 in.
        System.out.println("eve after rollback: " + tx.getVertex(eve.longId()) + ", alice's knows edges: "
                + Lists.newArrayList(tx.getVertex(alice.longId()).edges(Direction.BOTH, "knows")).size());

        System.out.println("== Multi-vertex edge query, SUPPRNODE_EDGE_THRESHOLD = 3");
        // The threshold lives in the static configuration, so it affects every caller until it is
        // reset after the loop. Under OUT alice has 3 knows edges; under BOTH alice has 5 and
        // carol has 3.
        GraphDatabaseConfiguration.getConf().set(GraphDatabaseConfiguration.SUPPRNODE_EDGE_THRESHOLD, 3);
        for (Direction direction : new Direction[] {Direction.OUT, Direction.BOTH}) {
            // Among these three vertices' outgoing knows edges, those with weight above 2 are
            // alice to bob (5), alice to carol (9), bob to carol (3) and carol to alice (7).
            MultiVertexQueryBuilder query = new MultiVertexQueryBuilder(tx).addAllVertices(Arrays.asList(tx.getVertex(alice.longId()), tx.getVertex(bob.longId()), tx.getVertex(carol.longId())))
                    .addEdgeLabel("knows").hasEdgeProperty("weight", Cmp.GREATER_THAN, 2).addVertexLabel("person").hasVertexProperty("age", Cmp.LESS_THAN, 36)
                    .direction(direction).limit(2);
            EdgeQueryResult result = query.edges(false);
            System.out.println(direction + ": " + result.getResults() + ", discarded: " + result.getDiscardVertex());
        }
        // Restores the default so later code sees the usual threshold.
        GraphDatabaseConfiguration.getConf().set(GraphDatabaseConfiguration.SUPPRNODE_EDGE_THRESHOLD, 10000);
        // This transaction only read, so rollback just ends it.
        tx.rollback();

        System.out.println("== Batch delete");
        // Each run sees the graph as the previous run left it.
        System.out.println("property mode, created < 3000 and place = 1.5:2.5: removed " + runDelete(graph, "property", null, "created,lt,3000;place,eq,1.5:2.5"));
        print(graph, people);
        System.out.println("edge mode, knows with weight < 4: removed " + runDelete(graph, "edge", "knows", "weight,lt,4"));
        print(graph, people);
        // Ages at this point: alice 26, bob 35, carol 28, dave 40. Age < 30 therefore covers alice
        // and carol.
        System.out.println("vertex mode, person with age < 30: removed " + runDelete(graph, "vertex", "person", "age,lt,30"));
        print(graph, people);
    }

    /**
     * Adds a person vertex with name and age, the two keys the byNameAge index covers.
     */
    private static MiteToVertex person(StandardMiteToTx tx, String name, int age) {
        MiteToVertex vertex = tx.addVertex("person");
        vertex.property("name", name);
        vertex.property("age", age);
        return vertex;
    }

    /**
     * Opens a fresh transaction per call so each print shows committed state, and rolls it back
     * since it only reads. A null lookup marks a removed vertex.
     */
    private static void print(StandardMiteTo graph, MiteToVertex... vertices) {
        StandardMiteToTx tx = graph.buildTransaction().start();
        for (MiteToVertex vertex : vertices) {
            MiteToVertex v = tx.getVertex(vertex.longId());
            System.out.println("  " + vertex + (v == null ? " removed" : " " + Lists.newArrayList(v.properties()) + " " + Lists.newArrayList(v.edges(Direction.OUT))));
        }
        tx.rollback();
    }

    /**
     * A graph with the example's schema: keys name, age, created, place, weight and source; vertex
     * labels person and city; edge labels knows (sorted by weight, DESC) and livesIn (MANY2ONE);
     * composite indexes on (name, age) of vertices, weight of edges and source of vertex properties.
     */
    public static StandardMiteTo openGraph() {
        StandardMiteTo graph = new StandardMiteTo();
        ManagementSystem mgmt = graph.openManagement();
        PropertyKey name = mgmt.makePropertyKey("name", String.class);
        PropertyKey age = mgmt.makePropertyKey("age", Integer.class);
        mgmt.makePropertyKey("created", Date.class);
        mgmt.makePropertyKey("place", Geoshape.class);
        PropertyKey weight = mgmt.makePropertyKey("weight", Integer.class);
        PropertyKey source = mgmt.makePropertyKey("source", String.class);
        mgmt.makeVertexLabel("person");
        mgmt.makeVertexLabel("city");
        // MULTI places no limit on knows edges; weight is their sort key, in descending order.
        mgmt.makeEdgeLabel("knows", Multiplicity.MULTI, Order.DESC, weight);
        // MANY2ONE allows at most one outgoing livesIn edge per vertex.
        mgmt.makeEdgeLabel("livesIn", Multiplicity.MANY2ONE, Order.ASC);
        // Indexes vertices on name and age together.
        mgmt.buildCompositeIndex("byNameAge", ElementCategory.VERTEX, name, age);
        mgmt.buildCompositeIndex("byWeight", ElementCategory.EDGE, weight);
        mgmt.buildCompositeIndex("bySource", ElementCategory.PROPERTY, source);
        mgmt.commit();
        return graph;
    }

    /**
     * Runs BatchDeleteJob over the graph the way a caller does; returns removes-records-count.
     */
    public static long runDelete(StandardMiteTo graph, String elementCategory, String label, String conditions) {
        BatchDeleteJob job = new BatchDeleteJob();
        ScanMetrics metrics = new ScanMetrics();
        // JOB_START_TIME has no default value, so it is set here.
        Configuration config = new Configuration().set(GraphDatabaseConfiguration.JOB_START_TIME, System.currentTimeMillis());
        job.setElementCategory(elementCategory);
        job.setLabel(label);
        // Call order used here: element category and label first, then worker start with the
        // configuration and metrics, then conditions, then the scan, then worker end.
        job.workerIterationStart(graph, config, metrics);
        // Conditions are key,operator,value triples separated by semicolons; the operator names
        // match Cmp's short names.
        job.setConditions(graph, conditions);
        VertexJobConverter.scan(graph, job, metrics);
        job.workerIterationEnd(metrics);
        // The job records its removals under REMOVE_RECORDS_COUNT in the metrics passed to it.
        return metrics.getCustom(BatchDeleteJob.REMOVE_RECORDS_COUNT);
    }
}
