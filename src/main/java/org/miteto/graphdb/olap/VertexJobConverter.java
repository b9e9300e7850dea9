/*
 * Drives a vertex scan job over the edge store. The job first names its slices; then each row
 * found by the vertex-exists slice is read through that slice and every job slice, and the rows
 * are handed to the job along with the vertex.
 */
package org.miteto.graphdb.olap;

import java.util.HashMap;
import java.util.Map;

import org.miteto.diskstorage.BackendTransaction;
import org.miteto.diskstorage.EntryList;
import org.miteto.diskstorage.StaticBuffer;
import org.miteto.diskstorage.keycolumnvalue.SliceQuery;
import org.miteto.diskstorage.keycolumnvalue.scan.ScanMetrics;
import org.miteto.graphdb.database.StandardMiteTo;
import org.miteto.graphdb.database.idhandling.IDHandler.DirectionID;
import org.miteto.graphdb.query.vertex.BaseVertexCentricQueryBuilder;
import org.miteto.graphdb.transaction.StandardMiteToTx;
import org.miteto.graphdb.types.system.BaseKey;

/**
 * Runs a vertex scan job over every vertex of the store.
 */
public class VertexJobConverter {

    /**
     * The slice of the VertexExists property.
     */
    public static final SliceQuery VERTEX_EXISTS_QUERY = BaseVertexCentricQueryBuilder.slice(DirectionID.PROPERTY_DIR,
            BaseKey.VertexExists.longId(), true, BaseKey.VertexExists.longId() + 1, true).setLimit(1);

    /**
     * Feeds job.process each vertex with the rows of VERTEX_EXISTS_QUERY and of each slice the job
     * asks for.
     */
    public static void scan(StandardMiteTo graph, VertexScanJob job, ScanMetrics metrics) {
        // One transaction serves the whole scan and is rolled back at the end, not committed.
        StandardMiteToTx tx = graph.buildTransaction().start();
        QueryContainer queries = new QueryContainer(tx);
        job.getQueries(queries);
        BackendTransaction store = tx.getTxHandle();
        // A row whose vertex-exists slice comes back empty is skipped rather than processed.
        for (StaticBuffer key : store.getKeys(VERTEX_EXISTS_QUERY)) {
            Map<SliceQuery, EntryList> data = new HashMap<>();
            data.put(VERTEX_EXISTS_QUERY, store.edgeStoreQuery(key, VERTEX_EXISTS_QUERY));
            for (SliceQuery query : queries.getSliceQueries()) {
                data.put(query, store.edgeStoreQuery(key, query));
            }
            if (!data.get(VERTEX_EXISTS_QUERY).isEmpty()) {
                // The vertex id is read from the first 8 bytes of the row key.
                job.process(tx.vertex(key.asReadBuffer().getLong()), data, metrics);
            }
        }
        tx.rollback();
    }
}
