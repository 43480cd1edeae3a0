/*
 * Encodes a java.util.Map as an entry count followed by tagged key and value pairs written through
 * ValueType, and decodes it into a map of the configured class. writeEntry is shared with the bean
 * serializer in SerializerLookup, so auto-id offsets are recorded the same way for maps and for
 * beans.
 */
package zalsaTix.bytecodes;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The map body: int n (-1 = null), then n tagged keys each followed by its tagged value. Beans,
 * HashMaps and Locals all use it, so each reads what the others write.
 */
public final class MapSerializer<T> implements TypeSerializer<T> {
    private final Class<T> mapClass;

    public MapSerializer(Class<T> mapClass) {
        this.mapClass = mapClass;
    }

    @Override
    public void serialize(DataWriter writer, T value) {
        write(writer, value, null);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void write(DataWriter writer, T value, SerializeOption option) {
        if (value == null) {
            writer.writeInt(-1);
            return;
        }
        // Entries are written in the map's own iteration order, so a HashMap gives no fixed byte
        // order.
        Map<?, ?> map = (Map) value;
        writer.writeInt(map.size());
        for (Map.Entry<?, ?> e : map.entrySet()) {
            writeEntry(writer, e.getKey(), e.getValue(), option);
        }
    }

    /**
     * Writes one pair; a Long under the option's auto-id name records the offset of its 8 bytes
     * (after the tag and the null flag).
     */
    static void writeEntry(DataWriter writer, Object key, Object value, SerializeOption option) {
        ValueType.write(writer, key);
        if (option != null && value instanceof Long && key.equals(option.autoIdColumn)) {
            // Example: if the value write starts at position 40, its tag is at 40 and its null
            // flag at 41, so the long begins at 42.
            option.autoIdOffset = writer.position() + 2;
        }
        ValueType.write(writer, value);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Object deserialize(DataReader reader) {
        int n = reader.readInt();
        if (n < 0) {
            return null;
        }
        Map map;
        // Interfaces and abstract classes cannot be instantiated, so they fall back to a plain
        // HashMap, as HashMap itself does.
        if (mapClass == HashMap.class || mapClass.isInterface() || Modifier.isAbstract(mapClass.getModifiers())) {
            map = new HashMap();
        } else {
            try {
                // This needs a reachable no-argument constructor; any failure goes to
                // Errors.handle, and whatever that returns is the result.
                map = (Map) mapClass.newInstance();
            } catch (Throwable e) {
                return Errors.handle(e);
            }
        }
        for (int i = 0; i < n; i++) {
            Object key = ValueType.read(reader);
            map.put(key, ValueType.read(reader));
        }
        return map;
    }

    @Override
    public boolean accepts(Object value) {
        // Null is accepted because write encodes it as the count -1.
        return value == null || value instanceof Map;
    }
}
