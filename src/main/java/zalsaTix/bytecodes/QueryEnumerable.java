/*
 * Builds an index range scan that is opened lazily. create asks RangeAnalyzer to turn the key
 * arguments into low and high bounds plus a leftover filter expression. openCursor returns a
 * DelegatingSource over this object. open builds the bounded scan from a handle on the stored
 * root, and wraps it in a predicate filter when a leftover expression exists.
 */
package zalsaTix.bytecodes;

public class QueryEnumerable implements Cursorable<EntityArgs>, Enumerable<EntityArgs> {

    public static Enumerable<EntityArgs> create(final Source<EntityArgs> store, BlockId root, boolean descending, ExprNodes.AliasExpr[] arrayargs,
            Comparer<EntityArgs> compare) {
        OptionalResult<RangeAnalyzer.Result> found = new RangeAnalyzer(arrayargs).analyze();
        // When the analysis finds no usable range, the query yields an empty enumerable.
        if (found.present) {
            EntityArgs lowerKey = found.value.low;
            EntityArgs upperKey = found.value.high;
            // Bounds are built in value order; a descending key column reverses them.
            if (lowerKey != null && compare.compare(lowerKey, upperKey) > 0) {
                EntityArgs swap = lowerKey;
                lowerKey = upperKey;
                upperKey = swap;
            }
            // Conditions that could not become bounds are kept as an expression and evaluated
            // against each scanned record.
            final ExprBuilder.Node rem = found.value.filter;

            Converter<EntityArgs, Boolean> filter = null;
            if (rem != null) {
                filter = new Converter<EntityArgs, Boolean>() {
                    public Boolean apply(EntityArgs r) {
                        return (Boolean) ExprEval.eval(rem, r);
                    }
                };
            }
            return new QueryEnumerable(store, root, compare, lowerKey, upperKey, filter, descending);
        }
        return ValueHolder.empty();
    }

    static final class PredicateEnumerable extends FilterEnumerable {
        Converter<EntityArgs, Boolean> filter;

        public PredicateEnumerable(Enumerable<EntityArgs> src, Converter<EntityArgs, Boolean> predi) {
            super(src);
            this.filter = predi;
        }

        @Override
        protected boolean accept(EntityArgs item) {
            return this.filter.apply(item);
        }
    }

    Source<EntityArgs> source;
    BlockId root;
    Comparer<EntityArgs> cmp;
    EntityArgs lowerBound;
    EntityArgs upperBound;
    Converter<EntityArgs, Boolean> predicate;
    boolean descending;

    public QueryEnumerable(Source<EntityArgs> agent, BlockId root, Comparer<EntityArgs> comparer, EntityArgs lowerBound,
            EntityArgs upperBound, Converter<EntityArgs, Boolean> filter, boolean descending) {
        this.source = agent;
        this.root = root;
        this.cmp = comparer;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.predicate = filter;
        this.descending = descending;
    }

    private Enumerable<EntityArgs> buildSource() {

        // A fresh handle and scan are built on every open call. A null bound leaves that side of
        // the range open.
        Handle<EntityArgs> h = QueryFactory.createHandle(this.source, this.root, null);
        Range.Bound<EntityArgs> lower = null;
        Range.Bound<EntityArgs> upper = null;

        if (lowerBound != null) {
            lower = new Range.Bound<>();
            lower.comparator = cmp;
            lower.key = lowerBound;
        }
        if (upperBound != null) {
            upper = new Range.Bound<>();
            upper.comparator = cmp;
            upper.key = upperBound;
        }
        return h.scanner().scan(lower, upper, this.descending);
    }

    public Cursor<EntityArgs> open() {

        if (this.predicate == null) {
            return buildSource().openCursor();
        }
        return (new PredicateEnumerable(buildSource(), this.predicate)).openCursor();
    }

    @Override
    public Cursor<EntityArgs> openCursor() {
        return new DelegatingSource<>(this);
    }
}
