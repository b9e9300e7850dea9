package org.miteto.graphdb.query;

/**
 * A query with a limit; Integer.MAX_VALUE when none is set.
 */
public class BaseQuery {

    private int limit = Integer.MAX_VALUE;

    public int getLimit() {
        return limit;
    }

    /**
     * Stores any value as given and returns this for chaining.
     */
    public BaseQuery setLimit(int limit) {
        this.limit = limit;
        return this;
    }
}
