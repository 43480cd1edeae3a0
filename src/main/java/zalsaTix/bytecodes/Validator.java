/*
 * Compares this object with another of its type for sameness.
 */
package zalsaTix.bytecodes;

public interface Validator<T> {
    boolean sameAs(T other);
}
