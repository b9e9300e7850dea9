package org.miteto.graphdb.relations;

import org.apache.tinkerpop.gremlin.structure.Direction;

public class EdgeDirection {

    /**
     * Position 0, the out vertex, sees the edge as OUT; position 1 as IN.
     */
    public static Direction fromPosition(int position) {
        // Any position other than 0, negative ones included, gives IN.
        return position == 0 ? Direction.OUT : Direction.IN;
    }
}
