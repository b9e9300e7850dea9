/*
 * Schema type of a relation: its name, its long id and whether it is a property key.
 */
package org.miteto.core;

public interface RelationType {

    String name();

    long longId();

    boolean isPropertyKey();
}
