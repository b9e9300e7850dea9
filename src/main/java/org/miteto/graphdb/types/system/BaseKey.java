/*
 * Defines two invisible system keys, with fixed ids 1 and 2: a Boolean one and a String one.
 * addVertex sets both on every new vertex, the existence flag first and then the label.
 */
package org.miteto.graphdb.types.system;

import org.miteto.graphdb.types.vertices.PropertyKeyVertex;

/**
 * The invisible properties every vertex has.
 */
public class BaseKey {

    public static final PropertyKeyVertex VertexExists = new PropertyKeyVertex(1, "~exists", Boolean.class, true);

    public static final PropertyKeyVertex VertexLabelProperty = new PropertyKeyVertex(2, "~label", String.class, true);
}
