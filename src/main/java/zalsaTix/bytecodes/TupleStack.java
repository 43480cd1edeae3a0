/*
 * Wraps a java.util.Stack with Pair and Quad holders for pushing several values as one item,
 * created through newPairStack or newQuadStack since the constructor is package-private.
 */
package zalsaTix.bytecodes;

import java.util.Stack;

public final class TupleStack<T>
{
    public static final class Pair<T1, T2>
    {

        public T1 first;
        public T2 second;

        public Pair(T1 first, T2 second)
        {
            this.first = first;
            this.second = second;
        }
    }

    public static final class Quad<T1, T2, T3, T4>
    {

        public T1 first;
        public T2 second;
        public T3 third;
        public T4 fourth;

        public Quad(T1 first, T2 second, T3 third, T4 fourth)
        {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
        }
    }

    private Stack<T> items = new Stack<T>();

    public static <T1, T2> TupleStack<Pair<T1, T2>> newPairStack()
    {
        return new TupleStack<Pair<T1, T2>>();
    }

    public static <T1, T2, T3, T4> TupleStack<Quad<T1, T2, T3, T4>> newQuadStack()
    {
        return new TupleStack<Quad<T1, T2, T3, T4>>();
    }

    TupleStack()
    {

    }

    public void push(T item)
    {
        items.push(item);
    }

    public void clear()
    {
        items.clear();
    }

    public T pop()
    {
        // An empty stack makes this throw EmptyStackException.
        return items.pop();
    }

    public boolean isEmpty()
    {
        return items.isEmpty();
    }

    @SuppressWarnings({"unchecked"})
    public <T1, T2, T3, T4> void push(T1 t1, T2 t2, T3 t3, T4 t4)
    {
        // The cast to T is unchecked, so the overload must match the stack's element type; a Pair
        // pushed on a Quad stack fails with ClassCastException only when the popped item is used
        // as a Quad.
        push((T) new Quad(t1, t2, t3, t4));
    }

    @SuppressWarnings({"unchecked"})
    public <T1, T2> void push(T1 t1, T2 t2)
    {
        push((T) new Pair(t1, t2));
    }
}
