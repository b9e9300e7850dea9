/*
 * Lets a scan job declare, through builders that share one transaction, the column slices it needs
 * for each vertex. Every properties() or edges() call appends that builder's current slices to one
 * shared list.
 */
package org.miteto.graphdb.olap;

import java.util.ArrayList;
import java.util.List;

import org.miteto.diskstorage.keycolumnvalue.SliceQuery;
import org.miteto.graphdb.internal.RelationCategory;
import org.miteto.graphdb.query.vertex.BaseVertexCentricQueryBuilder;
import org.miteto.graphdb.transaction.StandardMiteToTx;

/**
 * Collects the slices a scan job wants for each vertex.
 */
public class QueryContainer {

    private final StandardMiteToTx tx;
    private final List<SliceQuery> queries = new ArrayList<>();

    public QueryContainer(StandardMiteToTx tx) {
        this.tx = tx;
    }

    public QueryBuilder addQuery() {
        return new QueryBuilder();
    }

    public List<SliceQuery> getSliceQueries() {
        return queries;
    }

    public class QueryBuilder extends BaseVertexCentricQueryBuilder<QueryBuilder> {

        /**
         * Private, so builders come only from addQuery and use the container's transaction.
         */
        private QueryBuilder() {
            super(QueryContainer.this.tx);
        }

        /**
         * Set direction, labels and limit first; changes made to the builder later do not alter
         * slices already added.
         */
        public void properties() {
            queries.addAll(slices(RelationCategory.PROPERTY));
        }

        public void edges() {
            queries.addAll(slices(RelationCategory.EDGE));
        }
    }
}
