/*
 * Common parent type shared by edges and vertex properties; it adds no members.
 */
package org.miteto.core;

public interface MiteToRelation extends MiteToElement {
}
