/*
 * Serializer that reports whether it can handle a given value.
 */
package zalsaTix.bytecodes;

public interface TypeSerializer<T> extends Serializer<T> {
    boolean accepts(Object value);
}
