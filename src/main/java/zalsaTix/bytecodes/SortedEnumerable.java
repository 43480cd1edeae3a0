/*
 * Sorts records by a list of key expressions. The first openCursor drains the source into a list
 * and sorts it with a comparator that evaluates each key for both records through one shared
 * ValueContext. The sorted list is then cached, so later cursors reuse it without reading the
 * source again.
 */
package zalsaTix.bytecodes;

public class SortedEnumerable implements Enumerable<EntityArgs> {

    class SortComparator extends Comparer<EntityArgs> {
        @Override
        public int compare(EntityArgs x, EntityArgs y) {
            int r = 0;
            // Keys are compared in order and the first nonzero result decides, negated when the
            // key is descending. If every key compares equal, the result is 0.
            for (int i = 0; i < sortKeys.size(); i++) {
                ExprNodes.BoolExpr key = sortKeys.get(i);

                // The one context is reused for both records, so each value is computed
                // immediately after its record is set.
                context.value = x;
                Object v1 = ExprEval.eval(key.expr, context);
                context.value = y;
                Object v2 = ExprEval.eval(key.expr, context);

                r = ValueComparer.compare(v1, v2);
                if (r != 0) {
                    if (!key.ascending) {
                        r = 0 - r;
                    }
                    break;
                }
            }
            return r;
        }
    }

    public static SortedEnumerable create(Enumerable<EntityArgs> source, WriteSession store, ObjectList<ExprNodes.BoolExpr> orderByKeys) {
        return new SortedEnumerable(source, store, orderByKeys);
    }

    Enumerable<EntityArgs> source;
    ObjectList<ExprNodes.BoolExpr> sortKeys;
    ValueContext context;
    ObjectList<EntityArgs> sorted;

    public SortedEnumerable(Enumerable<EntityArgs> source, WriteSession store, ObjectList<ExprNodes.BoolExpr> orderByKeys) {
        this.source = source;
        this.context = new ValueContext(store);
        this.sortKeys = orderByKeys;
        this.sorted = null;
    }

    public Cursor<EntityArgs> openCursor() {

        if (this.sorted == null) {
            this.sorted = new ObjectList<EntityArgs>(32);
            for (EntityArgs r : IterableAdapter.of(this.source)) {
                sorted.add(r);
            }
            this.sorted.sort(new SortComparator());
        }
        return sorted.openCursor();
    }

}
