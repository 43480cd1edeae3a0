/*
 * Keeps only the records for which the expression evaluates to a Boolean true, reusing one
 * ValueContext over the store and setting the current record before each evaluation.
 */
package zalsaTix.bytecodes;

public final class FilterByExpression extends FilterEnumerable {
    ExprBuilder.Node expression;
    ValueContext context;

    public FilterByExpression(Enumerable<EntityArgs> source, WriteSession store, ExprBuilder.Node expr) {
        super(source);
        this.expression = expr;
        this.context = new ValueContext(store);
    }

    @Override
    protected boolean accept(EntityArgs item) {
        this.context.value = item;
        return unbox(ExprEval.eval(expression, this.context));
    }
}
