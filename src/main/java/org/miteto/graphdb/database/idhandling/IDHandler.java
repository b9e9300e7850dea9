package org.miteto.graphdb.database.idhandling;

import org.miteto.diskstorage.ReadBuffer;
import org.miteto.diskstorage.util.WriteByteBuffer;
import org.miteto.graphdb.idmanagement.EdgeLabelIDLength;

/**
 * The type field that starts every column: dir << (8L-3) | invisible << (8L-4) | typeId, in L
 * bytes.
 */
public class IDHandler {

    /**
     * Codes 0, 1 and 2, in this order.
     */
    public enum DirectionID {
        PROPERTY_DIR, EDGE_OUT_DIR, EDGE_IN_DIR
    }

    public static void writeRelationType_v2(WriteByteBuffer out, DirectionID dirID, long typeId, boolean invisible, EdgeLabelIDLength length) {
        int bits = length.getLength() * 8;
        // With L = 4, bits = 32: direction 2, invisible and type 5 give 2<<29 | 1<<28 | 5 =
        // 0x50000005. The type id must stay below 2^(bits-4) so it does not reach the flag bits.
        long field = (long) dirID.ordinal() << (bits - 3) | (invisible ? 1L : 0L) << (bits - 4) | typeId;
        // Most significant byte first, so columns sort by direction, then invisibility, then type
        // id.
        for (int i = length.getLength() - 1; i >= 0; i--) {
            out.putByte((byte) (field >>> (8 * i)));
        }
    }

    /**
     * Reads a type field back as {direction code, type id}.
     */
    public static long[] readRelationType_v2(ReadBuffer in, EdgeLabelIDLength length) {
        int bits = length.getLength() * 8;
        long field = 0;
        for (int i = 0; i < length.getLength(); i++) {
            field = field << 8 | (in.getByte() & 0xFF);
        }
        // The direction is the top 3 bits; the type id is the low bits-4 bits with the invisible
        // bit masked off.
        return new long[] {field >>> (bits - 3), field & ((1L << (bits - 4)) - 1)};
    }
}
