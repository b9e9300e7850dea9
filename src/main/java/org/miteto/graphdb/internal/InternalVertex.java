package org.miteto.graphdb.internal;

import org.miteto.core.MiteToVertex;

public interface InternalVertex extends MiteToVertex {

    /**
     * The vertex object that stands for this vertex in its transaction.
     */
    InternalVertex it();
}
