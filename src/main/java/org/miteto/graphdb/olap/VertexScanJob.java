package org.miteto.graphdb.olap;

import java.util.Map;

import org.miteto.core.MiteTo;
import org.miteto.core.MiteToVertex;
import org.miteto.diskstorage.EntryList;
import org.miteto.diskstorage.configuration.Configuration;
import org.miteto.diskstorage.keycolumnvalue.SliceQuery;
import org.miteto.diskstorage.keycolumnvalue.scan.ScanMetrics;

/**
 * A job run over every vertex of the graph with the rows of the slices it asks for.
 */
public interface VertexScanJob {

    void workerIterationStart(MiteTo graph, Configuration config, ScanMetrics metrics);

    void workerIterationEnd(ScanMetrics metrics);

    /**
     * data maps each slice from getQueries, plus VERTEX_EXISTS_QUERY, to that vertex's rows.
     */
    void process(MiteToVertex vertex, Map<SliceQuery, EntryList> data, ScanMetrics metrics);

    /**
     * Called once before the scan to register the slices each vertex is read with.
     */
    void getQueries(QueryContainer queries);

    VertexScanJob clone();
}
