/*
 * Marker types: Arg tags a query argument, and Value is an implementation of it with no members.
 */
package zalsaTix.bytecodes;

/**
 * Query arguments as ArrayUtils.prepend passes them.
 */
public final class QueryArgs {

    public interface Arg {
    }

    public static final class Value<T> implements Arg {
    }
}
