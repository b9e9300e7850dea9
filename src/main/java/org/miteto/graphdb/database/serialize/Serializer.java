/*
 * Decodes single values from a buffer by their declared data type, undoing
 * DataOutput.writeObject's encoding for each type.
 */
package org.miteto.graphdb.database.serialize;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.hadoop.hbase.util.Bytes;
import org.miteto.core.attribute.Geoshape;
import org.miteto.diskstorage.ReadBuffer;
import org.miteto.graphdb.database.idhandling.VariableLong;

public class Serializer {

    public DataOutput getDataOutput(int capacity) {
        return new DataOutput(capacity);
    }

    /**
     * Reads a value of the given data type as DataOutput.writeObject wrote it.
     */
    public Object readObject(ReadBuffer in, Class<?> dataType) {
        if (dataType == String.class) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads up to the zero terminator, which is consumed but not kept.
            for (byte b = in.getByte(); b != 0; b = in.getByte()) {
                bytes.write(b);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } else if (dataType == Integer.class) {
            // Integers were stored as 8 bytes; the sign flip is undone before narrowing to int.
            return (int) (in.getLong() ^ Long.MIN_VALUE);
        } else if (dataType == Long.class) {
            return in.getLong() ^ Long.MIN_VALUE;
        } else if (dataType == Date.class) {
            return new Date(in.getLong() ^ Long.MIN_VALUE);
        } else if (dataType == Double.class) {
            long bits = in.getLong();
            // A set high bit marks a non-negative double, so its sign bit is flipped back; a clear
            // one marks a negative double, so all bits are inverted.
            return Double.longBitsToDouble(bits < 0 ? bits ^ Long.MIN_VALUE : ~bits);
        } else if (dataType == Boolean.class) {
            return in.getByte() != 0;
        } else if (dataType == Geoshape.class) {
            // The coordinate count comes first, then 4 big-endian bytes per float, as DataOutput
            // writes them.
            float[] coordinates = new float[(int) VariableLong.readPositive(in)];
            for (int i = 0; i < coordinates.length; i++) {
                coordinates[i] = Float.intBitsToFloat(Bytes.toInt(in.getBytes(Integer.BYTES)));
            }
            return new Geoshape(coordinates);
        }
        // Any other data type, including primitive classes such as int.class, is rejected.
        throw new IllegalArgumentException("Unsupported data type: " + dataType);
    }
}
