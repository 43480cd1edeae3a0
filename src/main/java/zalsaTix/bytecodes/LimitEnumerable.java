/*
 * Applies an offset and a count to a source. Each cursor skips offset records when it is created
 * or reset, then returns at most count further records, and a negative count means no limit.
 */
package zalsaTix.bytecodes;

public class LimitEnumerable implements Enumerable<EntityArgs> {

    static class LimitIterator implements Cursor {

        Cursor<EntityArgs> inner;
        final long offset, count;
        long remaining;

        public LimitIterator(Cursor<EntityArgs> innerCursor, long offset, long count) {
            this.inner = innerCursor;
            this.count = count;
            this.offset = offset;
            resetInner();
        }

        @Override
        public EntityArgs current() {
            return inner.current();
        }

        @Override
        public boolean moveNext() {
            // A remaining of zero ends iteration. A negative count is never decremented, so it
            // never reaches zero. For example, count 2 returns two records and then stops.
            if (remaining == 0) {
                return false;
            }
            if (inner.moveNext()) {
                if (remaining >= 0) {
                    remaining--;
                }
                return true;
            }
            return false;
        }

        @Override
        public void reset() {
            inner.reset();
            this.resetInner();
        }

        /**
         * Skipping runs before the first moveNext. If the source ends while skipping, remaining is
         * set to 0 and the cursor is empty: offset 3 over two records yields nothing.
         */
        private void resetInner() {

            this.remaining = this.count;
            long o = this.offset;
            if (o == 0 && this.remaining < 0) {
                return;
            }
            while (o > 0) {
                if (inner.moveNext()) {
                    o--;
                } else {
                    this.remaining = 0;
                    break;
                }
            }
        }
    }

    private Enumerable<EntityArgs> source;
    long offset, count;

    public LimitEnumerable(Enumerable<EntityArgs> source, long offset, long count) {
        this.source = source;
        this.offset = offset;
        this.count = count;
    }

    @Override
    public Cursor<EntityArgs> openCursor() {
        return new LimitIterator(this.source.openCursor(), this.offset, this.count);
    }
}
