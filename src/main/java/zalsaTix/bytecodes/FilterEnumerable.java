package zalsaTix.bytecodes;

/**
 * Lazy filter enumerable that applies a boolean predicate to each record
 * from a source enumerable, yielding only matching records.
 */
public abstract class FilterEnumerable implements Enumerable<EntityArgs> {
    final Enumerable<EntityArgs> source;

    static class FilterIterator implements Cursor {
        FilterEnumerable owner;
        Cursor<EntityArgs> inner;
        EntityArgs value;

        public FilterIterator(FilterEnumerable owner, Cursor<EntityArgs> innerCursor) {
            this.owner = owner;
            this.inner = innerCursor;
        }

        @Override
        public EntityArgs current() {
            return this.value;
        }

        @Override
        public boolean moveNext() {
            // Pulls from the inner cursor until a record is accepted. Rejected records are never
            // exposed through a true return.
            while (inner.moveNext()) {
                value = inner.current();
                if (owner.accept(value)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void reset() {
            inner.reset();
        }
    }

    /**
     * Creates a new FilterEnumerable.
     *
     * @param source the source enumerable providing all records
     */
    public FilterEnumerable(Enumerable<EntityArgs> source) {
        this.source = source;
    }

    /**
     * Tests whether a record passes the filter condition.
     *
     * @param record the record to evaluate
     * @return true if the record passes the filter
     */
    protected abstract boolean accept(EntityArgs record);

    @Override
    public Cursor<EntityArgs> openCursor() {
        // Each call opens its own source cursor, so cursors are independent.
        return new FilterIterator(this, source.openCursor());
    }

    /**
     * Casts an object to boolean.
     */
    public static boolean unbox(Object value) {
        // Throws ClassCastException for a non-Boolean and NullPointerException for null.
        return (Boolean) value;
    }
}
