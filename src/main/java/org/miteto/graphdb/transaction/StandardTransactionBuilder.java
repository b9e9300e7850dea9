/*
 * Collects the settings for a new transaction and passes the two sizes to StandardMiteToTx on
 * start. The defaults are a 20000-vertex cache and an initial capacity of 32 for pending
 * relations.
 */
package org.miteto.graphdb.transaction;

import java.time.Instant;

import org.miteto.graphdb.database.StandardMiteTo;

public class StandardTransactionBuilder {

    private final StandardMiteTo graph;
    private Instant commitTime;
    /**
     * The bound of the transaction's LRU vertex cache, beyond which the least recently used vertex
     * objects are dropped.
     */
    private int vertexCacheSize = 20000;
    /**
     * Only the initial capacity of the map of pending relations, not a limit on it.
     */
    private int dirtyVertexSize = 32;

    public StandardTransactionBuilder(StandardMiteTo graph) {
        this.graph = graph;
    }

    public StandardTransactionBuilder commitTime(Instant commitTime) {
        this.commitTime = commitTime;
        return this;
    }

    public StandardTransactionBuilder vertexCacheSize(int size) {
        this.vertexCacheSize = size;
        return this;
    }

    public StandardTransactionBuilder dirtyVertexSize(int size) {
        this.dirtyVertexSize = size;
        return this;
    }

    public StandardMiteToTx start() {
        // Each call creates a separate transaction with its own backend handle.
        return new StandardMiteToTx(graph, vertexCacheSize, dirtyVertexSize);
    }
}
