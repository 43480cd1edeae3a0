/*
 * Abstract function that maps an X value to a Result through apply.
 */
package zalsaTix.bytecodes;

public abstract class Converter<X, Result> {
    public abstract Result apply(X buffer);
}
