/*
 * A graph element that also exposes its id as a primitive long.
 */
package org.miteto.core;

import org.apache.tinkerpop.gremlin.structure.Element;

public interface MiteToElement extends Element {

    long longId();
}
