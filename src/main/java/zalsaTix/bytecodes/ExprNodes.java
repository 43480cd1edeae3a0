/*
 * Wraps the flat Node trees built by ExprBuilder in typed views, one nested class per ExprKind.
 * Each constructor checks the node's kind through Diagnostics.kindCheck and reads the node's fixed
 * child layout into fields. Each static create method builds the matching node through the
 * builder, so a node made by create can be read back by the constructor of the same class. Literal
 * children carry plain values such as names, flags, classes and functions. The views build on each
 * other: FunctionCall reads its arguments as AliasExpr nodes, CaseExpr uses FunctionCall.empty for
 * a missing else branch, and ParamExpr.bind replaces the placeholders in a finished tree with
 * literal arguments.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IFunction;
import zalsaTix.bytecodes.ExprBuilder.Literal;
import zalsaTix.bytecodes.ExprBuilder.Node;

public abstract class ExprNodes {

    /**
     * View of an EXPR node whose single child is a planned query. create runs QueryPlanner over
     * the source and wraps the plan, and the constructor unwraps it again, so the source field
     * here holds the plan, not the node that was passed to create.
     */
    public static final class StarExpr {

        public static final String STAR = "*";
        public final ExprBuilder.Node source;

        public StarExpr(Node b) {
            // A kind mismatch is reported through Diagnostics.kindCheck; the reads after the check
            // assume the expected layout, here an EXPR node with at least one child, and the other
            // views follow the same pattern.
            if (b.kind != ExprKind.EXPR) {
                Diagnostics.kindCheck.expect(ExprKind.EXPR, b.kind);
            }
            this.source = b.children[0];
        }

        public static Node create(ExprBuilder builder, Node source, QueryContext indexes) {
            // The plan is built before wrapping, so the returned EXPR node holds the planner's
            // output as children[0], which is the child the constructor reads back.
            Node inner = new QueryPlanner(builder, source, indexes).buildPlan();
            return builder.node(ExprKind.EXPR, inner);
        }
    }

    public static final class AliasExpr {

        public final String alias;
        public final Node expr;
        /**
         * Boxed so that null can stand for "no direction given"; the two-argument constructor and
         * the three-argument create both store null here.
         */
        public final Boolean descending;

        public AliasExpr(String alias, Node expr, Boolean descending) {
            this.alias = alias;
            this.expr = expr;
            this.descending = descending;
        }

        public AliasExpr(String alias, Node expr) {
            this(alias, expr, null);
        }

        /**
         * Layout is [alias literal, expression, descending literal]. It may be a null Boolean.
         */
        public AliasExpr(Node b) {
            if (b.kind != ExprKind.ALIAS) {
                Diagnostics.kindCheck.expect(ExprKind.ALIAS, b.kind);
            }
            this.alias = (String) ((Literal) b.children[0]).value;
            this.expr = b.children[1];
            this.descending = (Boolean) ((Literal) b.children[2]).value;
        }

        public Node toNode(ExprBuilder builder) {
            return create(builder, alias, expr, descending);
        }

        public static Node create(ExprBuilder builder, String alias, Node expr) {
            return create(builder, alias, expr, null);
        }

        public static Node create(ExprBuilder builder, String alias, Node expr, Boolean descending) {
            // All three children are always present: even a null direction is stored as a literal
            // child, which the reading constructor relies on when it reads children[2].
            return builder.node(ExprKind.ALIAS, builder.literal(alias), expr, builder.literal(descending));
        }
    }

    /**
     * View of a FUNC node laid out as [name literal, argument ALIAS nodes...].
     */
    public static final class FunctionCall {

        public String name;
        public AliasExpr[] args;

        public FunctionCall(Node b) {
            if (b.kind != ExprKind.FUNC) {
                Diagnostics.kindCheck.expect(ExprKind.FUNC, b.kind);
            }
            // A FUNC node with no children, such as the one from empty, leaves both name and args
            // null.
            if (b.children.length > 0) {
                Literal a = (Literal) b.children[0];
                if (a != null) {
                    this.name = (String) a.value;
                } else {
                    this.name = null;
                }
            }
            // Each child after the name is read as an ALIAS node, so the arguments must have been
            // built by AliasExpr; for example, four children give three AliasExpr args.
            if (b.children.length > 1) {
                this.args = new AliasExpr[b.children.length - 1];
                for (int i = 0; i < args.length; i++) {
                    this.args[i] = new AliasExpr(b.children[1 + i]);
                }
            } else {
                this.args = null;
            }
        }

        public static Node create(ExprBuilder builder, String name, AliasExpr... args) {
            Node[] nodes = null;
            if (args != null && args.length > 0) {
                nodes = new Node[args.length];
                for (int i = 0; i < nodes.length; i++) {
                    nodes[i] = args[i].toNode(builder);
                }
            }

            // A call with no arguments is rejected through Errors.fail; an argument-free FUNC node
            // comes from empty instead.
            if (nodes == null) {
                return Errors.fail();
            }
            return builder.node(ExprKind.FUNC, ArrayUtils.concat(new Node[]{builder.literal(name)}, nodes));
        }

        /**
         * Childless FUNC node; CaseExpr uses it as the default else branch.
         */
        public static Node empty(ExprBuilder builder) {
            return builder.node(ExprKind.FUNC, new Node[]{});
        }
    }

    /**
     * View of a CASE node with four children: a case literal, a WHEN node, a THEN node and an else
     * FUNC node, held in first to fourth in that order.
     */
    public static final class CaseExpr {

        public Node first;
        public Node second;
        public Node third;
        public Node fourth;

        public CaseExpr(Node b) {
            if (b.kind != ExprKind.CASE) {
                Diagnostics.kindCheck.expect(ExprKind.CASE, b.kind);
            }
            this.first = b.children[0];
            this.second = b.children[1];
            this.third = b.children[2];
            this.fourth = b.children[3];
        }

        /**
         * Builds a CASE with an empty WHEN and an empty THEN; the else branch becomes an empty
         * FUNC through the null default of the five-argument create.
         */
        private static Node withDefaults(ExprBuilder builder, Node b) {
            return create(builder, b, emptyWhen(builder), builder.node(ExprKind.THEN, new Node[]{}));
        }

        public static Node create(ExprBuilder builder, String name) {
            // A name that contains a space goes to Diagnostics.fail.write and no node is built;
            // StringExpr.create applies the same rule.
            if (name.contains(" ")) {
                return Diagnostics.fail.write(name);
            }
            return withDefaults(builder, builder.literal(name));
        }

        /**
         * Rebuilds an existing CASE node, keeping its case, WHEN and THEN children and putting
         * else_ in as the new fourth child; a null else_ falls back to an empty FUNC.
         */
        public static Node create(ExprBuilder builder, Node case_, Node else_) {
            CaseExpr expr = new CaseExpr(case_);
            return create(builder, expr.first, expr.second, expr.third, else_);
        }

        public static Node emptyWhen(ExprBuilder builder) {
            return builder.node(ExprKind.WHEN, new Node[]{});
        }

        public static Node create(ExprBuilder builder, Node case_, Node when, Node then) {
            return create(builder, case_, when, then, null);
        }

        public static Node create(ExprBuilder builder, Node case_, Node when, Node then, Node falseCase) {
            if (falseCase == null) {
                falseCase = FunctionCall.empty(builder);
            }
            // Every CASE built here must pass this shape check: the case is a Literal, the second
            // and third nodes are WHEN and THEN, and the else is a FUNC node. Anything else goes
            // to Errors.fail.
            if (!(case_ instanceof Literal && when.kind == ExprKind.WHEN && then.kind == ExprKind.THEN && falseCase.kind == ExprKind.FUNC)) {
                return Errors.fail();
            }
            return builder.node(ExprKind.CASE, case_, when, then, falseCase);
        }

        /**
         * Returns a new CASE node whose THEN list is the base's THEN children with optional
         * appended; for example, THEN[a, b] plus c gives THEN[a, b, c], and base itself is not
         * changed. The new node goes through the four-argument create, so its else branch is an
         * empty FUNC rather than the base's fourth child.
         */
        public static Node extend(ExprBuilder builder, Node base, Node optional) {
            if (base.kind != ExprKind.CASE) {
                Diagnostics.kindCheck.expect(ExprKind.CASE, base.kind);
            }

            // Only BOOL, UNARY and RANGE nodes may be appended; a PARAM placeholder is rejected
            // first, then any other kind.
            if (optional.kind == ExprKind.PARAM) {
                return Errors.fail();
            }
            if (!(optional.kind == ExprKind.BOOL || optional.kind == ExprKind.UNARY || optional.kind == ExprKind.RANGE)) {
                return Errors.fail();
            }

            Node first = base.children[0];
            Node second = base.children[1];
            Node then = base.children[2];
            return create(builder, first, second, builder.node(ExprKind.THEN, ArrayUtils.concat(then.children, optional)));
        }

        /**
         * Adds each direct child of the THEN node whose kind matches; nested children are not
         * searched.
         */
        public void collect(ExprKind kind, ItemList<Node> collected) {
            Node[] children = this.third.children;
            for (int i = 0; i < children.length; i++) {
                if (children[i].kind == kind) {
                    collected.add(children[i]);
                }
            }
        }
    }

    /**
     * View of an INVOKE node laid out as [function literal, argument nodes...].
     */
    public static final class CallExpr {

        public final Node[] args;
        public final IFunction function;

        public CallExpr(Node b) {
            if (b.kind != ExprKind.INVOKE) {
                Diagnostics.kindCheck.expect(ExprKind.INVOKE, b.kind);
            }
            // children[0] must be a Literal holding an IFunction; the rest are copied into args,
            // so an INVOKE with one child gives an empty args array.
            this.function = (IFunction) ((Literal) b.children[0]).value;
            this.args = new Node[b.children.length - 1];
            ArrayUtil.copy(b.children, 1, args, 0, args.length);
        }

        public static Node create(ExprBuilder builder, Node func, Node... ops) {
            // The callee must be either a PARAM placeholder, which ParamExpr.bind can later
            // replace with a literal, or a literal of IFunction.
            if (!(func.kind == ExprKind.PARAM || func.literalOf(IFunction.class) != null)) {
                return Errors.fail();
            }
            return builder.node(ExprKind.INVOKE, ArrayUtils.concat(new Node[]{func}, ops));
        }
    }

    /**
     * View of any node whose kind reports hasOperands: children[0] and children[1] become the
     * operands and the node's own kind becomes the operator.
     */
    public static final class BinaryExpr {

        public final Node left;
        public final Node right;
        public final ExprKind op;

        public BinaryExpr(Node b) {
            if (b.kind.hasOperands()) {
                this.left = b.children[0];
                this.right = b.children[1];
                this.op = b.kind;
            } else {
                // Final fields must be assigned on every path, so this branch fills them with null
                // and NONE before the mismatch is reported.
                this.right = this.left = null;
                this.op = ExprKind.NONE;
                Diagnostics.kindCheck.expect(new Object[]{"ET.*", b.kind});
            }
        }

        public static Node create(ExprBuilder builder, Node left, Node right, Node op) {
            if (!left.kind.hasOperands()) {
                return Errors.fail();
            }
            return builder.node(left.kind, right, op);
        }

        /**
         * Wraps a plain value in a literal and delegates to the Node overload, giving a node of
         * kind op with children [left, literal]; for example, value 5 gives op[left, 5].
         */
        public static <T> Node create(ExprBuilder builder, Node left, ExprKind op, T value) {
            return create(builder, left, op, builder.literal(value));
        }

        public static Node create(ExprBuilder builder, Node left, ExprKind op, Node value) {
            if (!op.hasOperands()) {
                Errors.fail();
            }
            return builder.node(op, left, value);
        }
    }

    /**
     * View of a STRING node whose single child is a String literal; valueOf reads the same child
     * without a kind check.
     */
    public static final class StringExpr {

        public final String value;

        public StringExpr(Node b) {
            if (b.kind != ExprKind.STRING) {
                Diagnostics.kindCheck.expect(ExprKind.STRING, b.kind);
            }
            this.value = (String) ((Literal) b.children[0]).value;
        }

        public static String valueOf(Node b) {
            return (String) ((Literal) b.children[0]).value;
        }

        public static Node create(ExprBuilder builder, String name) {
            if (name.contains(" ")) {
                return Diagnostics.fail.write(name);
            }
            return builder.node(ExprKind.STRING, builder.literal(name));
        }
    }

    /**
     * View of an INT node with one literal child. The literal must hold an Integer, because the
     * (int) cast on an Object unboxes through Integer and throws ClassCastException for other
     * types such as Long.
     */
    public static final class IntExpr {

        public static final int NONE = -1;
        public final int value;

        public IntExpr(Node b) {
            if (b.kind != ExprKind.INT) {
                Diagnostics.kindCheck.expect(ExprKind.INT, b.kind);
            }
            this.value = (int) ((Literal) b.children[0]).value;
        }

        public static int valueOf(Node b) {
            return (int) ((Literal) b.children[0]).value;
        }

        public static Node create(ExprBuilder builder, int slot) {
            return builder.node(ExprKind.INT, builder.literal(slot));
        }
    }

    public static final class UnaryExpr {

        public final Node operand;

        public UnaryExpr(Node b) {
            if (b.kind != ExprKind.UNARY) {
                Diagnostics.kindCheck.expect(ExprKind.UNARY, b.kind);
            }
            this.operand = b.children[0];
        }

        public static Node create(ExprBuilder builder, Node operand) {
            return builder.node(ExprKind.UNARY, operand);
        }
    }

    /**
     * View of a BOOL node laid out as [expression, Boolean literal]; unboxing the literal into the
     * boolean field means a null flag throws NullPointerException.
     */
    public static final class BoolExpr {

        public final Node expr;
        public final boolean ascending;

        public BoolExpr(Node b) {
            if (b.kind != ExprKind.BOOL) {
                Diagnostics.kindCheck.expect(ExprKind.BOOL, b.kind);
            }
            this.expr = b.children[0];
            this.ascending = (Boolean) ((Literal) b.children[1]).value;
        }

        public BoolExpr(Node expr, boolean ascending) {
            this.expr = expr;
            this.ascending = ascending;
        }

        public static Node create(ExprBuilder builder, Node expr, boolean ascending) {
            return builder.node(ExprKind.BOOL, expr, builder.literal(ascending));
        }
    }

    /**
     * View of a RANGE node laid out as [offset literal, count literal]. Each literal may hold an
     * Integer or a Long and is widened to long; a count of -1 means none was given.
     */
    public static final class RangeExpr {

        public final long offset;
        public final long count;

        public RangeExpr(Node b) {
            if (b.kind != ExprKind.RANGE) {
                Diagnostics.kindCheck.expect(ExprKind.RANGE, b.kind);
            }
            Object value = ((Literal) b.children[0]).value;
            this.offset = value instanceof Integer ? (Integer) value : (Long) value;
            Object value2 = ((Literal) b.children[1]).value;
            this.count = value2 instanceof Integer ? (Integer) value2 : (Long) value2;
        }

        /**
         * Unlike the constructor, create accepts any offset and count nodes; only literals holding
         * an Integer or a Long can be read back by RangeExpr.
         */
        public static Node create(ExprBuilder builder, Node offset, Node count) {
            if (count == null) {
                // A missing count is stored as -1L. For example, offset 5 with no count yields [5, -1].
                count = builder.literal(-1L);
            }
            return builder.node(ExprKind.RANGE, offset, count);
        }
    }

    /**
     * View of a CAST node laid out as [Class literal, EXPR node], so the target type is
     * children[0] and the expression is children[1], matching the order create uses.
     */
    public static final class CastExpr {

        public final Node expr;
        public final Class<?> type;

        public CastExpr(Node b) {
            if (b.kind != ExprKind.CAST) {
                Diagnostics.kindCheck.expect(ExprKind.CAST, b.kind);
            }
            this.expr = b.children[1];
            this.type = (Class<?>) ((Literal) b.children[0]).value;
        }

        public static <T> Node create(Class<T> cls, ExprBuilder builder, Node expr) {
            if (expr.kind != ExprKind.EXPR) {
                Diagnostics.kindCheck.expect(ExprKind.EXPR, expr.kind);
            }
            return builder.node(ExprKind.CAST, builder.literal(cls), expr);
        }
    }

    /**
     * View of a PARAM placeholder whose literal child is the argument position as a string, such
     * as "0" for the first element of the array given to bind.
     */
    public static final class ParamExpr {

        public String index;

        public ParamExpr(Node b) {
            if (b.kind != ExprKind.PARAM) {
                Diagnostics.kindCheck.expect(ExprKind.PARAM, b.kind);
            }
            this.index = (String) ((Literal) b.children[0]).value;
        }

        public static Node create(ExprBuilder builder, String index) {
            return builder.node(ExprKind.PARAM, builder.literal(index));
        }

        /**
         * Returns the result of ExpressionUtil.transform with each PARAM node replaced by a
         * literal of args at its parsed index. For example, index "1" with args {x, f} becomes a
         * literal of f, wrapped in FunctionWrapper when f is an IFunction.
         */
        public static Node bind(final ExprBuilder builder, Node body, final Object[] args) {
            return ExpressionUtil.transform(body, new Converter<Node, Node>() {
                @Override
                public Node apply(Node expr) {
                    if (expr.kind == ExprKind.PARAM) {
                        ParamExpr p = new ParamExpr(expr);
                        // A non-numeric index makes Integer.parseInt throw NumberFormatException,
                        // and an index outside args throws ArrayIndexOutOfBoundsException.
                        Object obj = args[Integer.parseInt(p.index)];
                        if (obj instanceof IFunction) {
                            return builder.literal(new FunctionWrapper((IFunction) obj));
                        } else {
                            return builder.literal(obj);
                        }
                    }
                    // null is returned for every node that is not a PARAM, leaving its handling to
                    // ExpressionUtil.transform.
                    return null;
                }
            });
        }
    }
}
