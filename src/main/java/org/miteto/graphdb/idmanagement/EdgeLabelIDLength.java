package org.miteto.graphdb.idmanagement;

/**
 * Number of bytes of the type field that starts every column.
 */
public class EdgeLabelIDLength {

    /**
     * Always 4 bytes, which leaves 28 bits for the type id.
     */
    public int getLength() {
        return 4;
    }
}
