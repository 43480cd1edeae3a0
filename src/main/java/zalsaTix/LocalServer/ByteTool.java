/*
 * Turns objects into record bytes and back, using the serializer registered for each class.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.BinaryBuffer;
import zalsaTix.bytecodes.SerializerLookup;

import java.util.Map;

/**
 * Object to bytes and back, in the record (map body) format.
 */
public final class ByteTool {

    public static <T> void Serialize(T value, BinaryBuffer out) {
        // Looks up the serializer by the runtime class of value, so a null value throws
        // NullPointerException.
        SerializerLookup.lookup(value.getClass()).serialize(out, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T ObjectConvert(Class<T> type, byte[] data, int offset) {
        BinaryBuffer buf = new BinaryBuffer(data);
        // Reading starts at offset inside data.
        buf.seek(offset);
        return (T) SerializerLookup.lookup(type).read(buf);
    }

    /**
     * A missing name gives FNoneObject.Value, a present null gives null.
     */
    public static Object BGetValue(Map m, String name) {
        // containsKey separates the two cases that get alone would merge into null.
        return m.containsKey(name) ? m.get(name) : FNoneObject.Value;
    }
}
