/*
 * A self-typed query whose updateLimit returns the query's own type.
 */
package org.miteto.graphdb.query;

public interface BackendQuery<Q extends BackendQuery<Q>> {

    Q updateLimit(int newLimit);
}
