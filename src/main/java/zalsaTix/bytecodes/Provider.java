/*
 * Abstract supplier that produces a Result each time provide is called.
 */
package zalsaTix.bytecodes;

public abstract class Provider<Result> {
    public abstract Result provide();
}
