/*
 * hasOperands depends on declaration order: every constant from EQ onward counts, so any new
 * two-operand kind must be declared after EQ.
 */
package zalsaTix.bytecodes;

/**
 * Kind of an expression node. Only the comparison and logic operators have two operands.
 */
public enum ExprKind {
    NONE, CONST, EXPR, ALIAS, FUNC, CASE, WHEN, THEN, INVOKE, STRING, INT, UNARY, BOOL, RANGE, CAST, PARAM,
    EQ, NE, LT, LE, GT, GE, AND, OR;

    public boolean hasOperands() {
        return this.ordinal() >= EQ.ordinal();
    }
}
