/*
 * Fixed-size serializer whose serialize and deserialize defaults forward to write and read, so
 * implementers supply only size, write and read.
 */
package zalsaTix.bytecodes;

/**
 * A serializer with a fixed encoded size.
 */
public interface Codec<T> extends ObjectSerializer<T> {
    int size();

    @Override
    void write(DataWriter writer, T value);

    @Override
    T read(DataReader reader);

    @Override
    default void serialize(DataWriter writer, T value) {
        write(writer, value);
    }

    @Override
    default Object deserialize(DataReader reader) {
        return read(reader);
    }
}
