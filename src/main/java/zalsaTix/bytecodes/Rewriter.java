/*
 * run returns the node passed to the constructor unchanged, so any number of calls give the same
 * plan.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprBuilder.Node;

/**
 * Last step of planning over a CASE with its FUNC plan. The where and the sort keys are always
 * applied again above the index scan, so the plan is returned as it is.
 */
public final class Rewriter {

    final Node plan;

    public Rewriter(ExprBuilder b, Node m) {
        this.plan = m;
    }

    public Node run() {
        return plan;
    }
}
