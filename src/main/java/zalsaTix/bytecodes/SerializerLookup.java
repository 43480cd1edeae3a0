/*
 * Picks a record serializer per class once and caches it. Byte arrays go raw, HashMap uses
 * ValueType's HASH_MAP serializer, other map types get a MapSerializer and everything else a
 * BeanSerializer. Except RAW, they all write the same map body, so a record written as one class
 * can be read back as another.
 */
package zalsaTix.bytecodes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The record serializer of a class. Every one but RAW writes the map body of MapSerializer.
 */
public final class SerializerLookup {
    private static final ConcurrentHashMap<Class<?>, TypeSerializer<Object>> cache = new ConcurrentHashMap<Class<?>, TypeSerializer<Object>>();

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static TypeSerializer<Object> lookup(Class<?> type) {
        TypeSerializer<Object> s = cache.get(type);
        // The get and put are separate steps, so two threads may resolve the same class at once;
        // the later put replaces the earlier with an equivalent serializer.
        if (s == null) {
            // HashMap is tested before the general map check, so it gets the shared HASH_MAP
            // serializer and not a new MapSerializer.
            if (type == byte[].class) {
                s = RAW;
            } else if (type == HashMap.class) {
                s = ValueType.HASH_MAP.getSerializer();
            } else if (PropertyAccessor.isMapType(type)) {
                s = new MapSerializer(type);
            } else {
                s = new BeanSerializer(type);
            }
            cache.put(type, s);
        }
        return s;
    }

    /**
     * A byte[] is an already-encoded body: written verbatim, read as the rest of the array.
     */
    static final TypeSerializer<Object> RAW = new TypeSerializer<Object>() {
        @Override
        public void serialize(DataWriter writer, Object value) {
            writer.writeBytes((byte[]) value);
        }

        @Override
        public Object deserialize(DataReader reader) {
            // Takes everything from the current position to the buffer's end: a 20-byte buffer
            // read from position 4 gives 16 bytes, so a RAW body must be the last thing in the
            // record.
            return reader.readBytes(reader.getBuffer().length - reader.getPosition());
        }

        @Override
        public boolean accepts(Object value) {
            return value instanceof byte[];
        }
    };

    /**
     * Writes the sorted properties as a map body; reads any map body, setting the known names.
     */
    static final class BeanSerializer implements TypeSerializer<Object> {
        private final Class<?> type;
        private final PropertyAccessor acc;

        BeanSerializer(Class<?> type) {
            this.type = type;
            this.acc = PropertyAccessor.forClass(type);
        }

        @Override
        public void serialize(DataWriter writer, Object value) {
            write(writer, value, null);
        }

        @Override
        public void write(DataWriter writer, Object value, SerializeOption option) {
            Collection<String> names = acc.propertyNames(value);
            writer.writeInt(names.size());
            for (String name : names) {
                // Shares writeEntry, so a bean's auto-id column gets its offset recorded just as a
                // map's does.
                MapSerializer.writeEntry(writer, name, acc.getValue(value, name), option);
            }
        }

        @Override
        public Object deserialize(DataReader reader) {
            // Reads through the HashMap serializer, so a body written by MapSerializer or by
            // another bean class decodes here too.
            Map<?, ?> map = (Map<?, ?>) ValueType.HASH_MAP.getSerializer().deserialize(reader);
            if (map == null) {
                return null;
            }
            try {
                // Needs a no-argument constructor; failures there or in setValue go to
                // Errors.handle, whose value is returned.
                Object obj = type.newInstance();
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    // Keys that are not strings cannot name a property and are skipped.
                    if (e.getKey() instanceof String) {
                        acc.setValue(obj, (String) e.getKey(), e.getValue());
                    }
                }
                return obj;
            } catch (Throwable e) {
                return Errors.handle(e);
            }
        }

        @Override
        public boolean accepts(Object value) {
            // Null or any instance of the class, subclasses included.
            return value == null || type.isInstance(value);
        }
    }
}
