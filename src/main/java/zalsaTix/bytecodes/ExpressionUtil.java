package zalsaTix.bytecodes;

/**
 * Expression tree helper utilities. Provides traversal, transformation,
 * and inspection capabilities for query expression trees.
 */
public final class ExpressionUtil {

    /**
     * Visits child nodes of a parent expression, descending into a child
     * only while the visitor returns true for it.
     *
     * @param parent  the parent node
     * @param visitor the visitor for each child node
     */
    public static void walkChildren(ExprBuilder.Node parent, Converter<ExprBuilder.Node, Boolean> visitor) {
        // The parent itself is never passed to the visitor. A false return prunes only that
        // child's subtree; its siblings are still visited.
        if (parent.children != null) {
            for (ExprBuilder.Node child : parent.children) {
                if (visitor.apply(child)) {
                    walkChildren(child, visitor);
                }
            }
        }
    }

    /**
     * Transforms an expression tree by replacing matching nodes.
     *
     * @param source    the source node
     * @param converter transformation function
     * @return transformed node
     */
    public static ExprBuilder.Node transform(ExprBuilder.Node source, Converter<ExprBuilder.Node, ExprBuilder.Node> converter) {
        // A non-null converter result replaces the whole subtree without descending into it. A
        // null result keeps the node and rebuilds it from transformed children. Nodes without
        // children get withChildren(null).
        ExprBuilder.Node result = converter.apply(source);
        if (result != null) {
            return result;
        }
        ExprBuilder.Node[] children = null;
        if (source.children != null) {
            children = new ExprBuilder.Node[source.children.length];
            for (int i = 0; i < children.length; i++) {
                children[i] = transform(source.children[i], converter);
            }
        }
        return source.withChildren(children);
    }

    /**
     * Extracts the function name from a wrapper expression.
     *
     * @param source the wrapper expression node
     * @return function name, or null
     */
    public static String nameOf(ExprBuilder.Node source) {
        // Searches descendants only, so a FUNCTION node passed as source is not itself returned.
        ExprBuilder.Node child = findNode(source, ExprKind.FUNC);
        if (child != null) {
            return new ExprNodes.FunctionCall(child).name;
        }
        return null;
    }

    /**
     * Searches for a node of the specified type.
     *
     * @param root      the starting node
     * @param nodeType  the node type to find
     * @return found node, or null
     */
    public static ExprBuilder.Node findNode(ExprBuilder.Node root, final ExprKind nodeType) {
        // One-element array so the anonymous visitor can hand back its result. The walk goes on
        // through siblings after a match, so a later match overwrites an earlier one. Matches
        // nested inside a match are never reached.
        final ExprBuilder.Node[] snapshot = new ExprBuilder.Node[1];
        walkChildren(root, new Converter<ExprBuilder.Node, Boolean>() {
            @Override
            public Boolean apply(ExprBuilder.Node node) {
                if (node.kind == nodeType) {
                    snapshot[0] = node;
                    return false;
                }
                return true;
            }
        });
        return snapshot[0];
    }

    /**
     * Formats the expression tree for debug output.
     *
     * @param cn    the node
     * @param level nesting depth
     * @return debug representation of the expression tree
     */
    public static String dump(ExprBuilder.Node cn, int level) {
        // Each node starts on a new line indented two spaces per level. A null node returns its
        // marker without that prefix.
        StringBuilder builder = new StringBuilder();
        builder.append("\r\n");
        for (int i = 0; i < level; i++) {
            builder.append("  ");
        }
        if (cn == null) {
            return " [ ExpNULL ] ";
        }

        if (cn.kind == ExprKind.STRING) {

            ExprNodes.StringExpr h = new ExprNodes.StringExpr(cn);
            builder.append(cn.kind.toString()).append(" ");
            builder.append("[").append(h.value).append("]  ");
        } else if (cn.kind == ExprKind.CAST) {

            ExprNodes.CastExpr pt = new ExprNodes.CastExpr(cn);
            builder.append(cn.kind.toString()).append(" ");
            builder.append("[").append(pt.type).append("]");
            builder.append(dump(pt.expr, level + 1));
        } else if (cn.kind == ExprKind.PARAM) {

            ExprNodes.ParamExpr et = new ExprNodes.ParamExpr(cn);
            builder.append(cn.kind.toString()).append(" ");
            builder.append("[").append(et.index).append("]");
        } else if (cn.kind == ExprKind.CONST) {

            // Constants print only their value, without the type name.
            Object value = ((ExprBuilder.Literal) cn).value();
            builder.append("[ ").append(value).append(" ]");
        } else {

            builder.append(cn.kind.toString()).append(" ");
            if (cn.children != null) {
                for (ExprBuilder.Node child : cn.children) {
                    builder.append(dump(child, level + 1)).append(" ");
                }
            }
        }
        return builder.toString();
    }

}
