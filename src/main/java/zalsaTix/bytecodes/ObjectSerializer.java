/*
 * The basic encode and decode pair; write and read are typed defaults that only forward, and read
 * casts the decoded Object to T unchecked.
 */
package zalsaTix.bytecodes;

public interface ObjectSerializer<T> {
    void serialize(DataWriter writer, T value);

    Object deserialize(DataReader reader);

    default void write(DataWriter writer, T value) {
        serialize(writer, value);
    }

    @SuppressWarnings("unchecked")
    default T read(DataReader reader) {
        return (T) deserialize(reader);
    }
}
