/*
 * Wraps one DbTransaction: queries, commit and close all go to it.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.DbTransaction;
import zalsaTix.bytecodes.ExprBuilder;
import zalsaTix.bytecodes.ExprNodes;
import zalsaTix.bytecodes.IterableAdapter;
import zalsaTix.bytecodes.QueryParser;

import java.io.Closeable;

/**
 * One transaction on a database: read, write, commit once, close.
 */
public abstract class Box implements Closeable {

    protected DbTransaction boxImpl;

    protected Box(LocalDatabaseServer server, DbTransaction boxImpl) {
        this.boxImpl = boxImpl;
    }

    public CommitResult commit() {
        // Passes null to the transaction's commit. A failed commit comes back as a result value
        // and is not thrown.
        return boxImpl.commit(null);
    }

    /**
     * "from TABLE [where ..] [order by ..] [limit start, count]"; ? parameters take args in order.
     */
    public <T> Iterable<T> select(Class<T> type, String QL, Object... args) {
        ExprBuilder b = new ExprBuilder();
        // Parses the query against this transaction, then wraps the parsed tree in a cast to type.
        ExprBuilder.Node n = ExprNodes.CastExpr.create(type, b, QueryParser.parse(QL, boxImpl));
        // Binds args to the ? parameters in the order they appear.
        n = ExprNodes.ParamExpr.bind(b, n, args);
        return IterableAdapter.of(boxImpl.<T>iterate(n, 0, false));
    }

    @Override
    public void close() {
        // Only flushes the transaction; nothing is committed here.
        boxImpl.flush();
    }
}
