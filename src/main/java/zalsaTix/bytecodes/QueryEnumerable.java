package zalsaTix.bytecodes;

public class QueryEnumerable implements Cursorable<Record>, Enumerable<Record> {

    public static Enumerable<Record> create(final Source<Record> store, BlockId head, boolean asc, ExprNodes.AliasExpr[] arrayargs,
            Comparer<Record> compare) {
        // Turns the alias arguments into low and high keys plus a residual filter. If the analysis
        // gives no result, the query yields an empty enumerable.
        RangeAnalyzer rg = new RangeAnalyzer(arrayargs);
        OptionalResult<RangeAnalyzer.Result> found = rg.analyze();
        if (found.present) {
            Record lowerKey = found.value.low;
            Record upperKey = found.value.high;
            final Expr.Node rem = found.value.filter;

            Converter<Record, Boolean> filter = null;
            // The residual part of the condition is evaluated per record and must produce a
            // Boolean.
            if (rem != null) {
                filter = new Converter<Record, Boolean>() {
                    public Boolean apply(Record r) {
                        return (Boolean) ExprEval.eval(rem, r);
                    }
                };
            }
            return new QueryEnumerable(store, head, compare, lowerKey, upperKey, filter, asc);
        }
        return ValueHolder.empty();
    }

    static final class PredicateEnumerable extends FilterEnumerable {
        Converter<Record, Boolean> filter;

        public PredicateEnumerable(Enumerable<Record> src, Converter<Record, Boolean> predi) {
            super(src);
            this.filter = predi;
        }

        @Override
        protected boolean accept(Record item) {
            return this.filter.apply(item);
        }
    }

    Source<Record> source;
    BlockId store;
    Comparer<Record> cmp;
    Record lowerBound;
    Record upperBound;
    Converter<Record, Boolean> predicate;
    boolean descending;

    public QueryEnumerable(Source<Record> agent, BlockId store, Comparer<Record> comparer, Record lowerBound,
            Record upperBound, Converter<Record, Boolean> filter, boolean asc) {
        this.source = agent;
        this.store = store;
        this.cmp = comparer;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.predicate = filter;
        this.descending = asc;
    }

    /**
     * A null bound leaves that side of the scan open. Every call creates a new handle and scan.
     */
    private Enumerable<Record> buildSource() {

        QueryHandle h = QueryFactory.createHandle(this.source, this.store, null);
        Range.Bound<Record> lowerBond = null;
        Range.Bound<Record> upperBond = null;

        if (lowerBound != null) {
            lowerBond = new Range.Bound<>();
            lowerBond.comparator = cmp;
            lowerBond.key = lowerBound;
        }
        if (upperBound != null) {
            upperBond = new Range.Bound<>();
            upperBond.comparator = cmp;
            upperBond.key = upperBound;
        }
        return h.scanner().scan(lowerBond, upperBond, this.descending);
    }

    public Cursor<Record> open() {

        // Without a residual predicate, the raw scan cursor is returned, skipping the filter
        // wrapper.
        if (this.predicate == null) {
            return buildSource().openCursor();
        }
        return (new PredicateEnumerable(buildSource(), this.predicate)).openCursor();
    }

    @Override
    public Cursor<Record> openCursor() {
        // Passes this as the Cursorable whose open() supplies the actual scan cursor.
        return new DelegatingSource<>(this);
    }
}
