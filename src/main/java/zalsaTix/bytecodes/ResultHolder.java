/*
 * Base cursor that exposes value as current; subclasses fill value in moveNext and can use source
 * and the pending stack, while reset always fails.
 */
package zalsaTix.bytecodes;

public abstract class ResultHolder<C, S, T> implements Cursor<T> {
    protected TupleStack<S> pending = new TupleStack<S>();
    protected C source;
    protected T value;

    @Override
    public T current() {
        return value;
    }

    @Override
    public abstract boolean moveNext();

    @Override
    public void reset() {
        Errors.fail();
    }
}
