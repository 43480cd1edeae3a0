/*
 * A recursive descent parser. The constructor splits the text into tokens with one regex, and
 * query walks them with the cursor pos. query builds a CASE chain from the table name and extends
 * it with the where, each sort key and the limit, in that order. parse hands the chain to
 * StarExpr.create with a QueryContext for table lookup. Precedence is or, then and, then one
 * comparison, then operands, so & binds tighter than |.
 */
package zalsaTix.bytecodes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalsaTix.bytecodes.ExprBuilder.Node;

/**
 * Parses {@code from TABLE [where COND] [order by FIELD [desc] {, FIELD [desc]}] [limit START, COUNT]}.
 * COND has == != < <= > >=, & (and), | (or) and parentheses over fields, numbers and ? parameters,
 * numbered from 0 in text order; {@code ?(a, b)} calls the IFunction bound to that parameter.
 */
public final class QueryParser {

    /**
     * Names may contain dots and numbers are unsigned digit runs; the two-character comparisons
     * come first in the alternation, so "<=" is one token and not "<" then "=".
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z_][\\w.]*|\\d+|[=!<>]=|[<>&|(),?]");
    /**
     * OPS and KINDS are parallel arrays: OPS[i] parses to KINDS[i].
     */
    private static final String[] OPS = { "==", "!=", "<", "<=", ">", ">=" };
    private static final ExprKind[] KINDS = { ExprKind.EQ, ExprKind.NE, ExprKind.LT, ExprKind.LE, ExprKind.GT, ExprKind.GE };

    private final ExprBuilder b = new ExprBuilder();
    private final ObjectList<String> tokens = new ObjectList<String>();
    private int pos = 0;
    private int params = 0;

    /**
     * Returns the planned EXPR node of the query, ready for CastExpr.create and ParamExpr.bind.
     */
    public static Node parse(String ql, DbTransaction tx) {
        QueryParser p = new QueryParser(ql);
        return ExprNodes.StarExpr.create(p.b, p.query(), new QueryContext(tx));
    }

    private QueryParser(String ql) {
        Matcher m = TOKEN.matcher(ql);
        int at = 0;
        while (at < ql.length()) {
            if (Character.isWhitespace(ql.charAt(at))) {
                at++;
            } else if (m.find(at) && m.start() == at) {
                tokens.add(m.group());
                at = m.end();
            } else {
                Errors.fail(ql.substring(at));
            }
        }
    }

    private String peek() {
        // Past the end this gives the empty string, which no accept matches, so callers need no
        // bounds checks.
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String t) {
        // The match ignores case, so FROM, Where and DESC are accepted like their lower-case
        // forms.
        if (peek().equalsIgnoreCase(t)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String t) {
        if (!accept(t)) {
            Errors.fail("expected " + t + " at '" + peek() + "'");
        }
    }

    private String name() {
        String t = peek();
        if (t.isEmpty() || !(Character.isLetter(t.charAt(0)) || t.charAt(0) == '_')) {
            return Errors.fail("expected a name at '" + t + "'");
        }
        pos++;
        return t;
    }

    private Node query() {
        expect("from");
        // The CASE starts from the table name; each later clause is appended by extend, so the
        // clause order in the text is fixed.
        Node c = ExprNodes.CaseExpr.create(b, name());
        if (accept("where")) {
            c = ExprNodes.CaseExpr.extend(b, c, ExprNodes.UnaryExpr.create(b, or()));
        }
        if (accept("order")) {
            expect("by");
            do {
                Node field = ExprNodes.StringExpr.create(b, name());
                // The flag is true for ascending, and desc is optional per field: "order by a, b
                // desc" gives a ascending and b descending.
                c = ExprNodes.CaseExpr.extend(b, c, ExprNodes.BoolExpr.create(b, field, !accept("desc")));
            } while (accept(","));
        }
        if (accept("limit")) {
            // limit needs both parts: "limit 10, 5" gives start 10 and count 5, and a single
            // number fails at the comma.
            Node start = value();
            expect(",");
            c = ExprNodes.CaseExpr.extend(b, c, ExprNodes.RangeExpr.create(b, start, value()));
        }
        // Leftover tokens fail, for example a second where clause.
        if (pos < tokens.size()) {
            Errors.fail("unexpected '" + peek() + "'");
        }
        return c;
    }

    private Node or() {
        Node n = and();
        while (accept("|")) {
            // Left-associative: a | b | c becomes OR(OR(a, b), c).
            n = b.node(ExprKind.OR, n, and());
        }
        return n;
    }

    private Node and() {
        Node n = compare();
        while (accept("&")) {
            n = b.node(ExprKind.AND, n, compare());
        }
        return n;
    }

    private Node compare() {
        Node left = operand();
        // Only one comparison is taken, so in a < b < c the second < is left over and fails as
        // unexpected.
        for (int i = 0; i < OPS.length; i++) {
            if (accept(OPS[i])) {
                return ExprNodes.BinaryExpr.create(b, left, KINDS[i], operand());
            }
        }
        return left;
    }

    private Node operand() {
        if (accept("(")) {
            Node n = or();
            expect(")");
            return n;
        }
        // A ? followed by ( calls that parameter as a function; the function's parameter is
        // numbered before its arguments, so "?(?, x)" gives 0 to the function and 1 to the inner
        // ?.
        if (accept("?")) {
            Node p = param();
            if (accept("(")) {
                ObjectList<Node> ops = new ObjectList<Node>();
                if (!accept(")")) {
                    do {
                        // Arguments are operands, not full conditions, so a comparison inside the
                        // list needs its own parentheses.
                        ops.add(operand());
                    } while (accept(","));
                    expect(")");
                }
                return ExprNodes.CallExpr.create(b, p, ops.toArray(new Node[0]));
            }
            return p;
        }
        // A leading digit starts a number literal; anything else must be a field name.
        if (!peek().isEmpty() && Character.isDigit(peek().charAt(0))) {
            return value();
        }
        return ExprNodes.StringExpr.create(b, name());
    }

    private Node param() {
        // Parameter names are decimal text counted in text order, limit parameters included: the
        // first ? is "0", the second "1".
        return ExprNodes.ParamExpr.create(b, Integer.toString(params++));
    }

    /**
     * A number or a parameter, for limit.
     */
    private Node value() {
        if (accept("?")) {
            return param();
        }
        String t = peek();
        if (t.isEmpty() || !Character.isDigit(t.charAt(0))) {
            return Errors.fail("expected a number at '" + t + "'");
        }
        pos++;
        // A digit run beyond the long range makes parseLong throw NumberFormatException.
        return b.literal(Long.parseLong(t));
    }
}
