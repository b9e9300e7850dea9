/*
 * Encodes single property values of the supported types into bytes for relation rows;
 * Serializer.readObject reverses each encoding.
 */
package org.miteto.graphdb.database.serialize;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.hadoop.hbase.util.Bytes;
import org.miteto.core.attribute.Geoshape;
import org.miteto.diskstorage.util.WriteByteBuffer;
import org.miteto.graphdb.database.idhandling.VariableLong;

/**
 * Writes values so that their bytes sort as the values do; a null writes nothing.
 */
public class DataOutput extends WriteByteBuffer {

    public DataOutput(int capacity) {
        super(capacity);
    }

    public DataOutput writeObject(Object value) {
        if (value instanceof String) {
            // The zero byte ends the string, which is how Serializer finds its end.
            putBytes(((String) value).getBytes(StandardCharsets.UTF_8)).putByte((byte) 0);
        } else if (value instanceof Integer || value instanceof Long) {
            // Flipping the sign bit puts negatives below positives in unsigned order: -1 becomes
            // 0x7FFF...FF and 0 becomes 0x8000...00. Integers take the full 8 bytes.
            putLong(((Number) value).longValue() ^ Long.MIN_VALUE);
        } else if (value instanceof Date) {
            putLong(((Date) value).getTime() ^ Long.MIN_VALUE);
        } else if (value instanceof Double) {
            long bits = Double.doubleToLongBits((Double) value);
            // Negative doubles are fully inverted and others get the sign bit flipped: 1.0
            // (0x3FF0...) becomes 0xBFF0..., while -1.0 (0xBFF0...) becomes 0x400F..., which sorts
            // below it.
            putLong(bits < 0 ? ~bits : bits ^ Long.MIN_VALUE);
        } else if (value instanceof Boolean) {
            putByte((byte) ((Boolean) value ? 1 : 0));
        } else if (value instanceof Geoshape) {
            float[] coordinates = ((Geoshape) value).getCoordinates();
            VariableLong.writePositive(this, coordinates.length);
            for (float coordinate : coordinates) {
                putBytes(Bytes.toBytes(Float.floatToIntBits(coordinate)));
            }
        } else if (value != null) {
            throw new IllegalArgumentException("Unsupported data type: " + value.getClass());
        }
        return this;
    }
}
