/*
 * Chooses edge or property slices when a query builds them.
 */
package org.miteto.graphdb.internal;

public enum RelationCategory {
    EDGE, PROPERTY
}
