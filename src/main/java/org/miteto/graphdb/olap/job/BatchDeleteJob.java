/*
 * Deletes vertices, outgoing edges, or the properties named in its conditions during a graph-wide
 * vertex scan, keeping only elements whose property predicates all hold and, for vertices, whose
 * label is in the given set. Callers set the category, then the labels, then the conditions before
 * the scan, and getQueries tells the scanner which slices each vertex must carry. Each worker
 * iteration opens a management system and a write transaction in workerIterationStart, whose
 * commit time is the job start time. process then loads each scanned vertex into that transaction
 * and removes matches, committing and replacing the transaction in batches. workerIterationEnd
 * commits whatever is left.
 */
package org.miteto.graphdb.olap.job;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.miteto.core.MiteTo;
import org.miteto.core.MiteToEdge;
import org.miteto.core.MiteToElement;
import org.miteto.core.MiteToException;
import org.miteto.core.MiteToVertex;
import org.miteto.core.attribute.Geoshape;
import org.miteto.diskstorage.EntryList;
import org.miteto.diskstorage.configuration.Configuration;
import org.miteto.diskstorage.keycolumnvalue.SliceQuery;
import org.miteto.diskstorage.keycolumnvalue.scan.ScanMetrics;
import org.miteto.graphdb.configuration.GraphDatabaseConfiguration;
import org.miteto.graphdb.database.StandardMiteTo;
import org.miteto.graphdb.database.management.ManagementSystem;
import org.miteto.graphdb.internal.ElementCategory;
import org.miteto.graphdb.olap.QueryContainer;
import org.miteto.graphdb.olap.VertexJobConverter;
import org.miteto.graphdb.olap.VertexScanJob;
import org.miteto.graphdb.query.MiteToPredicate;
import org.miteto.graphdb.query.condition.PredicateCondition;
import org.miteto.graphdb.transaction.StandardMiteToTx;
import org.miteto.graphdb.transaction.StandardTransactionBuilder;
import org.miteto.graphdb.types.system.BaseKey;
import org.miteto.graphdb.vertices.CacheVertex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchDeleteJob implements VertexScanJob {
    private static final Logger log = LoggerFactory.getLogger(BatchDeleteJob.class);

    /**
     * Splits one condition into key, predicate name and an optional value, so "age,gt,30" gives
     * three parts and "age,isNull" gives two.
     */
    public static final String EXPRESSION_SEPARATOR = ",";

    /**
     * Separates whole conditions, so "age,gt,30;name,eq,bob" yields two conditions, and an element
     * must satisfy both.
     */
    public static final String CONDITION_SEPARATOR = ";";

    /**
     * Splits a geoshape value into 2, 3 or 4 float parts; see toGeoShape for how each count is
     * read.
     */
    public static final String GEOSHAPE_VALUE_SEAPATOR = ":";

    /**
     * Conditions are combined with AND in isMatchConditions; with an empty list every element
     * matches.
     */
    private List<PredicateCondition<String, MiteToElement>> predicateConditions = new ArrayList<>();

    /**
     * Must be set through setElementCategory before setLabel, process or getQueries, since all of
     * them dereference it.
     */
    private ElementCategory elementCategory = null;
    /**
     * Comma-split labels; when null, edge queries are not restricted by label.
     */
    private String[] labels = null;

    /**
     * Built only for the vertex category and only on the first setLabel call, so later calls
     * change labels but not this set.
     */
    private Set<String> labelSet = null;

    /**
     * Metric counted once per removed vertex, edge or property.
     */
    public static final String REMOVE_RECORDS_COUNT =  "removes-records-count";

    private static final String SUCCESS_TX =  "success-tx";

    private static final String FAILED_TX =  "failed-tx";

    /**
     * When removecount reaches this value, writeTx is committed and replaced.
     */
    private static final int TRANSACTION_COMMIT_SIZE = 500;

    private StandardMiteTo graph;
    private ManagementSystem mgmt = null;

    /**
     * Replaced after each batch commit, so code must read it from the field rather than keep a
     * local copy.
     */
    private StandardMiteToTx writeTx;

    /**
     * Read from JOB_START_TIME and reused as the commit time of every write transaction this
     * worker opens.
     */
    private Instant jobStartTime;

    /**
     * Removals since the last commit of writeTx; reset at worker start and after each batch
     * commit.
     */
    private int removecount = 0;

    /**
     * Reads the key's declared data type through mgmt, so mgmt must already be set and the key
     * must exist.
     */
    private boolean isDateTypeCondition(String dateTypeKey) {
        return mgmt.getPropertyKey(dateTypeKey).dataType() == Date.class;
    }

    private boolean isGeoshapeTypeCondition(String geoshapeTypeKey) {
        return mgmt.getPropertyKey(geoshapeTypeKey).dataType() == Geoshape.class;
    }

    /**
     * Resolves the name with ElementCategory.getByName; a null name fails the null check with a
     * NullPointerException.
     */
    public void setElementCategory( String element)
    {
        Preconditions.checkNotNull(element, "ElementCategory parameter must not be null", element);

        this.elementCategory = ElementCategory.getByName(element);
    }

    /**
     * For vertex or edge categories a label is required; "person,city" gives labels {"person",
     * "city"} and, for vertices, the same label set.
     */
    public void setLabel(String label)
    {
        if (this.elementCategory.equals(ElementCategory.VERTEX) || this.elementCategory.equals(ElementCategory.EDGE)) {
            Preconditions.checkNotNull(label, "label parameter must not be null", label);
        }

        if (null != label) {
            this.labels = label.split(",");
            if (null == this.labelSet && this.elementCategory.equals(ElementCategory.VERTEX)) {
                this.labelSet = Sets.newHashSet();
                labelSet.addAll(Sets.newHashSet(this.labels));
            }
        }
    }

    /**
     * Parses conditions using the graph's current-thread transaction to resolve keys and values,
     * and closes that transaction when parsing completes.
     */
    public void setConditions( MiteTo graph, String conditions)
    {
        Preconditions.checkNotNull(graph, "graph parameter must not be null", graph);
        StandardMiteToTx tx = ((StandardMiteTo)graph).getCurrentThreadTx();
        if (conditions!= null) {
            for (String condition : conditions.split(CONDITION_SEPARATOR)) {
                String[] expression = condition.split(EXPRESSION_SEPARATOR);
                Preconditions.checkArgument(expression.length == 3 || expression.length == 2, "Invalid batch delete condition.");

                // A two-part condition gets a null value, so the predicate is applied without an
                // operand.
                if (expression.length == 2) {
                    predicateConditions.add(new PredicateCondition<String, MiteToElement>(expression[0], MiteToPredicate.Converter.convert(expression[1]), null));
                } else {
                    // Date keys take the value as epoch milliseconds, e.g. "created,lt,1000"
                    // becomes a condition with new Date(1000).
                    if (isDateTypeCondition(expression[0])) {
                        Long value = Long.valueOf(expression[2]);
                        predicateConditions.add(new PredicateCondition<String, MiteToElement>(expression[0], MiteToPredicate.Converter.convert(expression[1]), new Date(value)));
                        continue;
                    }
                    if (isGeoshapeTypeCondition(expression[0])) {
                        predicateConditions.add(new PredicateCondition<String, MiteToElement>(expression[0], MiteToPredicate.Converter.convert(expression[1]), toGeoShape(expression[2])));
                        continue;
                    }

                    // Any other key type has its value string converted and checked by
                    // verifyAttribute against the key's declared type.
                    predicateConditions.add( new PredicateCondition<String, MiteToElement>(expression[0], MiteToPredicate.Converter.convert(expression[1]), tx.verifyAttribute(tx.getPropertyKey(expression[0]), expression[2])));
                }
            }
        }

        // Reached even when conditions is null, so the transaction is always closed on a normal
        // return.
        tx.close();
    }

    /**
     * "1.5:2.5" gives Geoshape.point(1.5, 2.5), three parts give a circle with the third value as
     * its last argument, four give a box, and any other count throws.
     */
    private Geoshape toGeoShape(String geoShapeFormatString) {
        String[] geoShapeFormatValues = geoShapeFormatString.split(GEOSHAPE_VALUE_SEAPATOR);

        Geoshape geoShape = null;

        if (geoShapeFormatValues.length == 2) {
            geoShape = Geoshape.point(Float.valueOf(geoShapeFormatValues[0]), Float.valueOf(geoShapeFormatValues[1]));
        } else if (geoShapeFormatValues.length == 3) {
            geoShape = Geoshape.circle(Float.valueOf(geoShapeFormatValues[0]), Float.valueOf(geoShapeFormatValues[1]), Float.valueOf(geoShapeFormatValues[2]));
        } else if (geoShapeFormatValues.length == 4) {
            geoShape = Geoshape.box(Float.valueOf(geoShapeFormatValues[0]), Float.valueOf(geoShapeFormatValues[1]), Float.valueOf(geoShapeFormatValues[2]), Float.valueOf(geoShapeFormatValues[3]));
        } else {
            throw  new IllegalArgumentException("Illegal geoShapeFormatString  parameter  " + geoShapeFormatString );
        }

        return geoShape;
    }

    @Override
    public void workerIterationStart( MiteTo graph, Configuration config, ScanMetrics metrics )
    {
        // The graph must be a StandardMiteTo, because later batch commits build their transactions
        // from this field.
        this.graph = (StandardMiteTo)graph;

        removecount = 0;

        // A missing start time fails here, before mgmt or writeTx is opened.
        Preconditions.checkArgument(config.has(GraphDatabaseConfiguration.JOB_START_TIME),"Invalid configuration for this job. Start time is required.");
        jobStartTime = Instant.ofEpochMilli(config.get(GraphDatabaseConfiguration.JOB_START_TIME));

        try {
            mgmt = graph.openManagement();
            // The vertex cache size and the dirty vertex size are both set to zero; each
            // replacement transaction is built the same way.
            StandardTransactionBuilder txb = this.graph.buildTransaction().commitTime(jobStartTime);
            txb.vertexCacheSize(0);
            txb.dirtyVertexSize(0);
            writeTx = txb.start();
        } catch (Exception e) {
            if (null != mgmt && mgmt.isOpen()) {
                mgmt.rollback();
            }
            if (null != writeTx && writeTx.isOpen()) {
                writeTx.rollback();
            }
            metrics.incrementCustom(FAILED_TX);
            throw new MiteToException(e.getMessage(), e);
        }
    }

    @Override
    public void workerIterationEnd(ScanMetrics metrics) {
        // Commits mgmt first, then the last partial batch in writeTx; success-tx is counted once
        // per worker iteration.
        try {
            if (null != mgmt && mgmt.isOpen()) {
                mgmt.commit();
            }
            if (null != writeTx && writeTx.isOpen()) {
                writeTx.commit();
            }
            metrics.incrementCustom(SUCCESS_TX);
        } catch (RuntimeException e) {
            log.error("Transaction commit  threw runtime exception at the workerIterationEnd of BatchDeleteJob:", e);
            metrics.incrementCustom(FAILED_TX);
            throw e;
        }
    }

    /**
     * Returns false at the first condition that fails, so later conditions are not evaluated.
     */
    private boolean isMatchConditions(final MiteToElement element) {
        for (PredicateCondition<String, MiteToElement> condition : predicateConditions) {
            if (!condition.evaluate(element)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void process(final MiteToVertex vertex, Map<SliceQuery, EntryList> data, ScanMetrics metrics) {
        if (!this.elementCategory.equals(ElementCategory.VERTEX) && !this.elementCategory.equals(ElementCategory.EDGE) && !this.elementCategory.equals(ElementCategory.PROPERTY)) {
            throw new MiteToException("Batch delete action does not support this type of elementCategory: " + this.elementCategory.getName());
        }

        if (this.elementCategory.equals(ElementCategory.VERTEX)) {
            deleteVertexData(vertex, data, metrics, false);
        }

        if (this.elementCategory.equals(ElementCategory.EDGE)) {
            deleteEdgeData(vertex, data, metrics, false);
        }

        if (this.elementCategory.equals(ElementCategory.PROPERTY)) {
            deleteVertexData(vertex, data, metrics, true);
            deleteEdgeData(vertex, data, metrics, true);
        }
    }


    private void deleteVertexData(final MiteToVertex vertex, Map<SliceQuery, EntryList> data, ScanMetrics metrics, Boolean deleteProperty) {
        try {
            // Reloads the scanned vertex inside writeTx so removals belong to that transaction;
            // anything other than a CacheVertex fails the check and is handled by the catch block.
            MiteToVertex rawVertex = writeTx.getVertex(vertex.longId());
            Preconditions.checkArgument(rawVertex instanceof CacheVertex);
            CacheVertex cacheVertex = (CacheVertex) rawVertex;

            for (Map.Entry<SliceQuery, EntryList> entry : data.entrySet()) {
                SliceQuery sq = entry.getKey();

                // Ignore the internal "vertex exists" query, which may return the vertex itself
                if (sq.equals(VertexJobConverter.VERTEX_EXISTS_QUERY))
                    continue;

                EntryList entryList = entry.getValue();
                // A slice that fills its limit may have been cut short; this is only counted, and
                // processing goes on with what was returned.
                if (entryList.size() >= sq.getLimit())
                    metrics.incrementCustom("truncated-results");

                // Stores each slice under an unbounded limit so the later property and label reads
                // on cacheVertex can be served from the scanned data.
                cacheVertex.addToQueryCache(sq.updateLimit(Integer.MAX_VALUE), entryList);
            }

            // A vertex that fails any condition is skipped before the batch-size check.
            if (!isMatchConditions(cacheVertex)) {
                return;
            }

                // Property mode removes every property stored under each condition key, and counts
                // each removed value separately.
                if (deleteProperty) {
                    for (PredicateCondition<String, MiteToElement> condition : predicateConditions) {
                        Iterator<VertexProperty<Object>> properties =  cacheVertex.properties(condition.getKey().toString());
                        while (properties.hasNext() ) {
                            VertexProperty<Object> property = properties.next();
                            removecount++;
                            property.remove();
                            metrics.incrementCustom(REMOVE_RECORDS_COUNT);
                        }
                    }
                } else {
                    // Vertex mode removes the vertex only when its label is in labelSet, after the
                    // conditions have matched.
                    if ( labelSet.contains(cacheVertex.vertexLabel().name())) {
                        cacheVertex.remove();
                        removecount++;
                        metrics.incrementCustom(REMOVE_RECORDS_COUNT);
                    }
                }

            // The commit is checked after each vertex, so a batch can exceed 500 by the number of
            // removals made on the last vertex. The new transaction keeps the job start time.
            if (removecount >= TRANSACTION_COMMIT_SIZE ) {
                writeTx.commit();
                removecount = 0;
                StandardTransactionBuilder txb = graph.buildTransaction().commitTime(jobStartTime);
                txb.vertexCacheSize(0);
                txb.dirtyVertexSize(0);
                writeTx = txb.start();
            }
        } catch (Exception e){
            // Rolls back both mgmt and writeTx, which discards every removal since the last batch
            // commit.
            mgmt.rollback();
            writeTx.rollback();
            metrics.incrementCustom(FAILED_TX);
            throw new MiteToException(e.getMessage(), e);
        }
    }

    private void deleteEdgeData(final MiteToVertex vertex, Map<SliceQuery, EntryList> data, ScanMetrics metrics, Boolean deleteProperty) {
        try {
            MiteToVertex rawVertex = writeTx.getVertex(vertex.longId());
            Preconditions.checkArgument(rawVertex instanceof CacheVertex);
            CacheVertex cacheVertex = (CacheVertex) rawVertex;

            for (Map.Entry<SliceQuery, EntryList> entry : data.entrySet()) {
                SliceQuery sq = entry.getKey();

                // Ignore the internal "vertex exists" query, which may return the vertex itself
                if (sq.equals(VertexJobConverter.VERTEX_EXISTS_QUERY))
                    continue;

                EntryList entryList = entry.getValue();
                if (entryList.size() >= sq.getLimit())
                    metrics.incrementCustom("truncated-results");

                cacheVertex.addToQueryCache(sq.updateLimit(Integer.MAX_VALUE), entryList);
            }

            // Only outgoing edges are read, so each edge is visited once, from its out-vertex.
            Iterator<MiteToEdge> edges;
            if (this.labels != null) {
                edges = cacheVertex.query().direction(Direction.OUT).labels(this.labels).limit(Integer.MAX_VALUE - 1).edgesCache().iterator();
            } else {
                edges = cacheVertex.query().direction(Direction.OUT).labels().limit(Integer.MAX_VALUE - 1).edgesCache().iterator();
            }

            while (edges.hasNext()) {
                MiteToEdge edge =  edges.next();
                // Conditions are checked against the edge's own properties, not the vertex's.
                if (isMatchConditions(edge)) {
                    if (deleteProperty) {
                        for (PredicateCondition<String, MiteToElement> condition : predicateConditions) {
                            // A key that is absent from the edge returns Property.empty(), so it
                            // is skipped and not counted.
                            if (edge.property(condition.getKey().toString()) != Property.<Object>empty()) {
                                removecount ++;
                                edge.property(condition.getKey().toString()).remove();
                                metrics.incrementCustom(REMOVE_RECORDS_COUNT);
                            }
                        }
                    } else {
                        edge.remove();
                        removecount++;
                        metrics.incrementCustom(REMOVE_RECORDS_COUNT);
                    }
                }
            }

            // Uses the same batching rule as the vertex pass, so one vertex with many matching
            // edges can push a batch past 500.
            if (removecount >= TRANSACTION_COMMIT_SIZE ) {
                writeTx.commit();
                removecount = 0;
                StandardTransactionBuilder txb = graph.buildTransaction().commitTime(jobStartTime);
                txb.dirtyVertexSize(0);
                txb.vertexCacheSize(0);
                writeTx = txb.start();
            }
        } catch (Exception e){
            // Rolls back both mgmt and writeTx and rethrows, ending this worker with the current
            // batch discarded.
            mgmt.rollback();
            writeTx.rollback();
            metrics.incrementCustom(FAILED_TX);
            throw new MiteToException(e.getMessage(), e);
        }
    }

    @Override
    public void getQueries(QueryContainer queries) {
        if (this.elementCategory.equals(ElementCategory.VERTEX)) {
            queries.addQuery().type(BaseKey.VertexLabelProperty).properties();
            queries.addQuery().properties();
        } else if ( this.elementCategory.equals(ElementCategory.EDGE)) {
            if (this.labels != null) {
                queries.addQuery().labels(this.labels).direction(Direction.OUT).limit(Integer.MAX_VALUE - 1).edges();
            } else {
                queries.addQuery().direction(Direction.OUT).limit(Integer.MAX_VALUE - 1).edges();
            }
        } else {
            queries.addQuery().properties();
            queries.addQuery().direction(Direction.OUT).limit(Integer.MAX_VALUE - 1).edges();
        }
    }

    @Override
    public BatchDeleteJob clone() {
        // cloning is not supported
        return null;
    }
}
