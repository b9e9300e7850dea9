/*
 * A relation type for properties that also reports the Java type of its values.
 */
package org.miteto.core;

public interface PropertyKey extends RelationType {

    Class<?> dataType();
}
