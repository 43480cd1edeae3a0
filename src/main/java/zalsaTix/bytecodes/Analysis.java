/*
 * The constructor walks the third child of the CASE node. BOOL items feed fields until the first
 * one that is not a plain column, and a UNARY item supplies the where. analyzeWhere splits that
 * where on AND, rewrites each column-against-value comparison so the column is on the left, merges
 * the comparisons for each column, and puts equality columns ahead of range-only ones in required.
 * Columns named in any other conjunct go to optional. isConstant is a separate check over any
 * subtree.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprBuilder.Node;

/**
 * Reads a parsed CASE for the planner: the table, the leading sort columns, the columns the where
 * constrains by a constant (required) and the other columns it names (optional).
 */
public final class Analysis {

    public final String root;
    public final ObjectList<ExprNodes.AliasExpr> fields = new ObjectList<ExprNodes.AliasExpr>();
    public ExprNodes.AliasExpr[] required;
    public ObjectList<String> optional;

    private final ExprBuilder builder;

    public Analysis(ExprBuilder b, Node condition) {
        this.builder = b;
        ExprNodes.CaseExpr c = new ExprNodes.CaseExpr(condition);
        // The first child holds the table name as a literal.
        this.root = c.first.literalOf(String.class);
        Node where = null;
        boolean leading = true;
        for (Node item : c.third.children) {
            // A later UNARY replaces an earlier one, so only the last where is used.
            if (item.kind == ExprKind.UNARY) {
                where = item.children[0];
            } else if (item.kind == ExprKind.BOOL && leading) {
                ExprNodes.BoolExpr key = new ExprNodes.BoolExpr(item);
                // For example, order by a, b + 1, c gives fields [a] only: b + 1 stops the scan,
                // and c is never read.
                if (key.expr.kind == ExprKind.STRING) {
                    // The alias flag is descending, the BOOL flag ascending.
                    fields.add(new ExprNodes.AliasExpr(ExprNodes.StringExpr.valueOf(key.expr), key.expr, !key.ascending));
                } else {
                    leading = false;
                }
            }
        }
        if (where != null) {
            analyzeWhere(where);
        }
    }

    private void analyzeWhere(Node where) {
        ObjectList<Node> conjuncts = new ObjectList<Node>();
        splitAnd(where, conjuncts);
        // One merged constraint per column; equality columns come first, then range columns.
        KeyValueMap<String, Node> merged = new KeyValueMap<String, Node>();
        ObjectList<String> eqCols = new ObjectList<String>();
        ObjectList<String> rangeCols = new ObjectList<String>();
        for (Node c : conjuncts) {
            Node n = normalize(c);
            // Conjuncts that are NE or cannot be normalized only add names to optional; a <> 1
            // adds a, and a = b adds both a and b.
            if (n == null || n.kind == ExprKind.NE) {
                addNames(c);
                continue;
            }
            String col = ExprNodes.StringExpr.valueOf(n.children[0]);
            Node old = merged.get(col);
            // Several bounds on one column become one AND; x > 1 and x < 5 merge into (x > 1) AND
            // (x < 5).
            merged.put(col, old == null ? n : builder.node(ExprKind.AND, old, n));
            // A column with both = and > goes into both lists; the merge below keeps it once, in
            // equality position.
            ObjectList<String> cols = n.kind == ExprKind.EQ ? eqCols : rangeCols;
            if (!cols.contains(col)) {
                cols.add(col);
            }
        }
        // For example, b > 2 and a = 1 give required [a, b]: a comes from eqCols, then b is
        // appended.
        for (String col : rangeCols) {
            if (!eqCols.contains(col)) {
                eqCols.add(col);
            }
        }
        // required stays null when no conjunct qualifies.
        if (eqCols.size() > 0) {
            required = new ExprNodes.AliasExpr[eqCols.size()];
            for (int i = 0; i < required.length; i++) {
                required[i] = new ExprNodes.AliasExpr(eqCols.get(i), merged.get(eqCols.get(i)));
            }
        }
    }

    private static void splitAnd(Node n, ObjectList<Node> out) {
        // OR is not split, so a = 1 or b = 2 stays one conjunct and its columns go to optional.
        if (n.kind == ExprKind.AND) {
            splitAnd(n.children[0], out);
            splitAnd(n.children[1], out);
        } else {
            out.add(n);
        }
    }

    /**
     * A comparison of a column with a constant or parameter, with the column on the left; null for
     * anything else.
     */
    private Node normalize(Node c) {
        // AND is already split above, so this check only keeps OR out.
        if (c.kind.hasOperands() && c.kind != ExprKind.AND && c.kind != ExprKind.OR) {
            Node l = c.children[0];
            Node r = c.children[1];
            if (l.kind == ExprKind.STRING && isValue(r)) {
                return c;
            }
            if (r.kind == ExprKind.STRING && isValue(l)) {
                // Swaps the operands and flips the operator, so 5 > a becomes a < 5.
                return builder.node(flip(c.kind), r, l);
            }
        }
        return null;
    }

    private static boolean isValue(Node n) {
        return n.kind == ExprKind.CONST || n.kind == ExprKind.PARAM;
    }

    private static ExprKind flip(ExprKind k) {
        switch (k) {
        case LT:
            return ExprKind.GT;
        case LE:
            return ExprKind.GE;
        case GT:
            return ExprKind.LT;
        case GE:
            return ExprKind.LE;
        default:
            // Other kinds, such as EQ and NE, are kept as they are because swapping the operands
            // does not change them.
            return k;
        }
    }

    private void addNames(Node n) {
        // A name can appear more than once, and can also be in required; a <> 1 and a <> 2 add a
        // twice.
        if (n.kind == ExprKind.STRING) {
            // Created only when needed, so it stays null when every conjunct was normalized.
            if (optional == null) {
                optional = new ObjectList<String>();
            }
            optional.add(ExprNodes.StringExpr.valueOf(n));
        } else if (n.children != null) {
            for (Node c : n.children) {
                addNames(c);
            }
        }
    }

    /**
     * True when the subtree reads no record, parameter or function.
     */
    public static boolean isConstant(Node n) {
        // A node of any other kind counts as constant when none of these four kinds is below it.
        if (n.kind == ExprKind.STRING || n.kind == ExprKind.INT || n.kind == ExprKind.PARAM || n.kind == ExprKind.INVOKE) {
            return false;
        }
        // Leaves have null children, so a leaf of any other kind returns true.
        if (n.children != null) {
            for (Node c : n.children) {
                if (!isConstant(c)) {
                    return false;
                }
            }
        }
        return true;
    }
}
