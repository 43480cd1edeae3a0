package zalsaTix.bytecodes;

/**
 * Cursorable source that provides a cursor for iterating over records.
 */
public interface Cursorable<T> {
    /**
     * Opens a new cursor.
     */
    Cursor<T> open();
}
