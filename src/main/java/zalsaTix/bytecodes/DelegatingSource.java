/*
 * Cursor that forwards current and moveNext to a cursor opened from a Cursorable. Construction
 * opens the first one, and reset discards it and opens a fresh one.
 */
package zalsaTix.bytecodes;

public class DelegatingSource<T> implements Cursor<T> {

    Cursorable<T> source;
    Cursor<T> current;

    public DelegatingSource(Cursorable<T> set) {
        source = set;
        current = source.open();
    }

    @Override
    public T current() {
        return current.current();
    }

    @Override
    public boolean moveNext() {
        return current.moveNext();
    }

    @Override
    public void reset() {
        current = source.open();
    }
}
