/*
 * Interprets an expression tree recursively against a ValueContext built around one EntityArgs.
 * CONST returns its value, STRING looks up through ctx.value.getLocal(ctx.store), and INT reads a
 * slot of the index key. Comparisons go through ValueComparer. AND and OR short-circuit through
 * Java's && and ||. INVOKE evaluates its first child to a function, then its argument children,
 * then calls the function.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IFunction;
import zalsaTix.bytecodes.ExprBuilder.Literal;
import zalsaTix.bytecodes.ExprBuilder.Node;

/**
 * Evaluates a bound expression against one record.
 */
public final class ExprEval {

    /**
     * Context without a session: only constants and INT key slots can be read.
     */
    public static Object eval(Node n, EntityArgs r) {
        return eval(n, new ValueContext(r));
    }

    public static Object eval(Node n, ValueContext ctx) {
        switch (n.kind) {
        case CONST:
            return ((Literal) n).value;
        case STRING:
            // With no store there is nothing to look the name up in, so a STRING node fails here
            // rather than returning null.
            if (ctx.store == null) {
                return Errors.fail();
            }
            return ctx.value.getLocal(ctx.store).get(ExprNodes.StringExpr.valueOf(n));
        case INT: {
            // A slot of the index key: the whole key, or one part of a composite key.
            Object[] values = ctx.value.getValues();
            // When getValues is null, the whole key is returned whatever slot index the node
            // carries.
            return values == null ? ctx.value.getValue() : values[ExprNodes.IntExpr.valueOf(n)];
        }
        case EQ:
            return compare(n, ctx) == 0;
        case NE:
            return compare(n, ctx) != 0;
        case LT:
            return compare(n, ctx) < 0;
        case LE:
            return compare(n, ctx) <= 0;
        case GT:
            return compare(n, ctx) > 0;
        case GE:
            return compare(n, ctx) >= 0;
        case AND:
            // Both operands must evaluate to a Boolean; a null result throws on unboxing.
            return (Boolean) eval(n.children[0], ctx) && (Boolean) eval(n.children[1], ctx);
        case OR:
            return (Boolean) eval(n.children[0], ctx) || (Boolean) eval(n.children[1], ctx);
        case INVOKE: {
            IFunction f = (IFunction) eval(n.children[0], ctx);
            int length = n.children.length - 1;
            // A FunctionWrapper hands out its own argument array for this length, while any other
            // function gets a new array on every call.
            Object[] buf = f instanceof FunctionWrapper ? ((FunctionWrapper) f).getBuffer(length) : new Object[length];
            for (int i = 0; i < length; i++) {
                buf[i] = eval(n.children[i + 1], ctx);
            }
            return f.execute(length, buf);
        }
        case UNARY:
        case BOOL:
            return eval(n.children[0], ctx);
        default:
            // Kinds with no case here, such as CASE, CAST or PARAM, fail with the kind's name as
            // the message.
            return Errors.fail(n.kind.toString());
        }
    }

    private static int compare(Node n, ValueContext ctx) {
        return ValueComparer.compare(eval(n.children[0], ctx), eval(n.children[1], ctx));
    }
}
