package zalsaTix.bytecodes;

public final class FilterByExpression extends FilterEnumerable {
    Expr.Node expression;
    ValueContext context;

    public FilterByExpression(Enumerable<Record> source, WriteSession store, Expr.Node expr) {
        super(source);
        this.expression = expr;
        this.context = new ValueContext(store);
    }

    @Override
    protected boolean accept(Record item) {
        // One context is reused for every record, so all cursors of this instance share it.
        this.context.value = item;
        return unbox(ExprEval.eval(expression, this.context));
    }
}
