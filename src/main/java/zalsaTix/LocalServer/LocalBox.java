/*
 * A Box whose insert, delete and update calls return DirectRef results. Each write goes to the
 * underlying transaction, and ReturnAction turns the returned entity args into a DirectRef,
 * logging the action in the transaction state when an extension is present. Query text is parsed
 * against the same transaction to get index names and expressions. commit rebuilds a replication
 * batch from byte arrays and applies it.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.BlockId;
import zalsaTix.bytecodes.DbTransaction;
import zalsaTix.bytecodes.ExpressionUtil;
import zalsaTix.bytecodes.QueryParser;
import zalsaTix.bytecodes.EntityArgs;
import zalsaTix.bytecodes.ReplicationBatch;

/**
 * This class is used to do the ACID database cube operation.
 * 
 */
public final class LocalBox extends Box {
    protected LocalBox(LocalDatabaseServer server, DbTransaction boxSessionImpl) {
        super(server, boxSessionImpl);
    }

    public final <K, V> V SelectByKey(Class<V> tclass, String tableName, boolean keep, K key) {
        return this.boxImpl.getObject(tclass, tableName, keep, key);
    }

    /**
     * Null args give DirectRef.NULL (address 0); otherwise the block id's msb becomes the address
     * and its lsb the length.
     */
    private DirectRef ReturnAction(String tableName, ActionType actionType, EntityArgs entityArgs) {
        if (entityArgs != null) {
            if (boxImpl.hasExtension()) {
                boxImpl.getState().addEntity(tableName, actionType, entityArgs);
            }
            BlockId info = entityArgs.getInfo();
            return new DirectRef(info.msb, info.lsb);
        } else {
            return DirectRef.NULL;
        }
    }

    public final <V> DirectRef Insert(String tableName, V value, int fixedLength) {
        // A null value is not passed on to the transaction; the caller gets DirectRef.NULL.
        if (value == null) {
            return DirectRef.NULL;
        }
        return ReturnAction(tableName, ActionType.Insert, boxImpl.insertObject(tableName, value, fixedLength));
    }

    public final <K> DirectRef Delete(String tableName, K key) {
        return ReturnAction(tableName, ActionType.Delete, boxImpl.deleteObject(tableName, key));

    }

    public final <K, V> DirectRef Update(String tableName, K key, V value) {
        if (value == null) {
            return DirectRef.NULL;
        }
        return ReturnAction(tableName, ActionType.Update, boxImpl.updateObject(tableName, key, value));

    }

    public final String getIndexName(String QL) {
        return ExpressionUtil.nameOf(QueryParser.parse(QL, boxImpl));
    }

    public final String getExpression(String QL) {
        return QueryParser.parse(QL, boxImpl).toString();
    }


    public final CommitResult commit(byte[][] outBox) {
        // A null or empty outBox reports OK without touching the transaction.
        if (outBox == null || outBox.length == 0) {
            return CommitResult.OK;
        }
        ReplicationBatch batch = ReplicationBatch.fromByteArrays(outBox);
        return boxImpl.commitState(batch);
    }

    public final Socket getSocket() {
        return this.boxImpl.getState().peer;
    }

}
