package org.miteto.graphdb.database.idhandling;

import org.miteto.diskstorage.ReadBuffer;
import org.miteto.diskstorage.util.WriteByteBuffer;

/**
 * A non-negative number in 7-bit groups, most significant first; every byte but the last has its
 * high bit set.
 */
public class VariableLong {

    public static int unsignedBitLength(long value) {
        return Long.SIZE - Long.numberOfLeadingZeros(value);
    }

    public static void writePositive(WriteByteBuffer out, long value) {
        // 300 has bit length 9, so (9-1)/7 = 1 and it writes 0x82, 0x2C. 0 writes the single byte
        // 0x00.
        for (int group = Math.max(0, (unsignedBitLength(value) - 1) / 7); group >= 0; group--) {
            out.putByte((byte) ((value >>> (7 * group)) & 0x7F | (group > 0 ? 0x80 : 0)));
        }
    }

    public static long readPositive(ReadBuffer in) {
        long value = 0;
        byte b;
        do {
            b = in.getByte();
            value = value << 7 | (b & 0x7F);
        } while (b < 0);
        return value;
    }
}
