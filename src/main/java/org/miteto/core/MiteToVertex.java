/*
 * A vertex that joins the graph element type with the Gremlin vertex.
 */
package org.miteto.core;

import org.apache.tinkerpop.gremlin.structure.Vertex;

public interface MiteToVertex extends MiteToElement, Vertex {
}
