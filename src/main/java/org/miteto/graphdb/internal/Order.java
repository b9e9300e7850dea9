/*
 * Sort direction for an edge label's sort key.
 */
package org.miteto.graphdb.internal;

public enum Order {
    ASC, DESC
}
