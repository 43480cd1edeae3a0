/*
 * Lets a serializer ignore the option: the three-argument write drops it and forwards to the
 * two-argument write.
 */
package zalsaTix.bytecodes;

public interface Serializer<T> extends ObjectSerializer<T> {
    default void write(DataWriter writer, T value, SerializeOption option) {
        write(writer, value);
    }
}
