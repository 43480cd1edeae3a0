/*
 * Walks the index columns in order. Each column's AND of comparisons is split into single
 * comparisons against literals and folded into one equal value or the tightest lower and upper
 * bounds. Two different equals, or a lower bound above the upper one, end with an empty result.
 * Each column's condition is also rewritten to read its key slot and ANDed into the filter, so the
 * key range may be looser than the condition while the filter stays exact.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprBuilder.Literal;
import zalsaTix.bytecodes.ExprBuilder.Node;

/**
 * Turns the bound index columns of a plan into inclusive scan keys and a filter over the key. The
 * leading equality columns form the key prefix; the next column adds its lower and upper bound
 * only when it has both, since a one-sided bound depends on the column's sort direction.
 */
public final class RangeAnalyzer {

    public static final class Result {
        public EntityArgs low;
        public EntityArgs high;
        public Node filter;
    }

    /**
     * Sentinel for "no constraint", distinct from a literal null.
     */
    private static final Object NONE = new Object();

    final ExprNodes.AliasExpr[] args;

    public RangeAnalyzer(ExprNodes.AliasExpr[] args) {
        this.args = args;
    }

    /**
     * Empty when the constraints contradict each other.
     */
    public OptionalResult<Result> analyze() {
        final ExprBuilder b = new ExprBuilder();
        Result re = new Result();
        Object[] low = new Object[args.length];
        Object[] high = new Object[args.length];
        int length = 0;
        // Stays true while every earlier column was pinned by an equal; once false, no later
        // column adds to the key.
        boolean prefix = true;
        for (int i = 0; i < args.length; i++) {
            final ExprNodes.AliasExpr a = args[i];
            // A column whose expression is a bare STRING node adds nothing and ends the key
            // prefix.
            if (a.expr.kind == ExprKind.STRING) {
                prefix = false;
                continue;
            }
            Object eq = NONE, lo = NONE, hi = NONE;
            ObjectList<Node> cs = new ObjectList<Node>();
            split(a.expr, cs);
            for (Node c : cs) {
                // Each comparison is expected to hold its literal as the second child.
                Object v = ((Literal) c.children[1]).value;
                if (c.kind == ExprKind.EQ) {
                    if (eq != NONE && ValueComparer.compare(eq, v) != 0) {
                        return OptionalResult.empty();
                    }
                    eq = v;
                } else if (c.kind == ExprKind.GT || c.kind == ExprKind.GE) {
                    // Strict and inclusive bounds are treated alike and the tighter one is kept: a
                    // > 3 & a >= 5 gives lo 5, and the filter still applies the exact test.
                    lo = lo == NONE || ValueComparer.compare(v, lo) > 0 ? v : lo;
                } else if (c.kind == ExprKind.LT || c.kind == ExprKind.LE) {
                    hi = hi == NONE || ValueComparer.compare(v, hi) < 0 ? v : hi;
                }
            }
            if (eq != NONE) {
                // An equal sets both ends: a == 4 gives lo = hi = 4.
                lo = hi = eq;
            }
            // For example a > 7 & a < 2 gives lo 7 above hi 2, so nothing can match.
            if (lo != NONE && hi != NONE && ValueComparer.compare(lo, hi) > 0) {
                return OptionalResult.empty();
            }
            // The column is read from key slot i instead of the record.
            final int slot = i;
            Node f = ExpressionUtil.transform(a.expr, new Converter<Node, Node>() {
                @Override
                public Node apply(Node n) {
                    if (n.kind == ExprKind.STRING && a.alias.equals(ExprNodes.StringExpr.valueOf(n))) {
                        return ExprNodes.IntExpr.create(b, slot);
                    }
                    return null;
                }
            });
            re.filter = re.filter == null ? f : b.node(ExprKind.AND, re.filter, f);
            // A column with only one bound still joins the filter but not the key.
            if (prefix && lo != NONE && hi != NONE) {
                low[length] = lo;
                high[length] = hi;
                length++;
            }
            // Example: a == 1, then 2 < b < 5, then c == 3 give low key [1, 2] and high key [1,
            // 5]; b ends the prefix, so c is only filtered.
            prefix = prefix && eq != NONE;
        }
        if (length > 0) {
            re.low = new EntityArgs(BlockId.ZERO, keyOf(low, length));
            re.high = new EntityArgs(BlockId.ZERO, keyOf(high, length));
        }
        return OptionalResult.of(re);
    }

    private Object keyOf(Object[] parts, int length) {
        // With a single index column the key is the bare value, not a one-element array.
        if (args.length == 1) {
            return parts[0];
        }
        return java.util.Arrays.copyOf(parts, length);
    }

    private static void split(Node n, ObjectList<Node> out) {
        // Only AND is flattened; any other node is kept as one comparison.
        if (n.kind == ExprKind.AND) {
            split(n.children[0], out);
            split(n.children[1], out);
        } else {
            out.add(n);
        }
    }
}
