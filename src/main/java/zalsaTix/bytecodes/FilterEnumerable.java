package zalsaTix.bytecodes;

/**
 * Lazy filter enumerable that applies a boolean predicate to each record
 * from a source enumerable, yielding only matching records.
 */
public abstract class FilterEnumerable implements Enumerable<Record> {
    final Enumerable<Record> source;

    static class FilterIterator implements Cursor {
        FilterEnumerable owner;
        Cursor<Record> inner;
        Record value;

        public FilterIterator(FilterEnumerable owner, Cursor<Record> innerCursor) {
            this.owner = owner;
            this.inner = innerCursor;
        }

        @Override
        public Record current() {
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
    public FilterEnumerable(Enumerable<Record> source) {
        this.source = source;
    }

    /**
     * Tests whether a record passes the filter condition.
     *
     * @param record the record to evaluate
     * @return true if the record passes the filter
     */
    protected abstract boolean accept(Record record);

    @Override
    public Cursor<Record> openCursor() {
        // Each call opens its own source cursor, so cursors are independent.
        Cursor<Record> eo = source.openCursor();
        return new FilterIterator(this, eo);
    }

    /**
     * Casts an object to boolean.
     */
    public static boolean unbox(Object value) {
        // Throws ClassCastException for a non-Boolean and NullPointerException for null.
        return (Boolean) value;
    }
}
