/*
 * Abstract callback that receives one value of type A through accept.
 */
package zalsaTix.bytecodes;

public abstract class Consumer<A> {
    public abstract void accept(A buffer);
}
