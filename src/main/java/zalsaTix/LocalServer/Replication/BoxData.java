package zalsaTix.LocalServer.Replication;

import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.Box;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.Database;
import zalsaTix.LocalServer.LocalBox;
import zalsaTix.LocalServer.VEntity;
import zalsaTix.bytecodes.BlockId;
import zalsaTix.bytecodes.Errors;
import zalsaTix.bytecodes.ObjectList;
import zalsaTix.bytecodes.ReplicationBatch;
import zalsaTix.bytecodes.TableRules;

import java.util.ArrayList;

/**
 * <p>
 * BoxData is binary replication information that can be used for database synchronization.
 * </p>
 */
public final class BoxData {
    /**
     * Raw replication bytes as produced by a commit; getActions parses them on each call.
     */
    private final byte[] data;

    public static final class Actions extends ArrayList<BEntity> {
        private static final long serialVersionUID = 7171584070593734255L;
        public Socket Socket;
    }

    public BoxData(byte[] data) {
        this.data = data;
    }

    /**
     * @return the internal byte sequence of this BoxData
     */
    public byte[] toBytes() {
        return data;
    }

    /**
     * let you see what is going on in this BoxData
     *
     * @return Read-only BEntity sequence
     */
    public Actions getActions() {
        // Nothing is cached, so every call parses the bytes again and returns a new Actions list.
        ReplicationBatch rb = ReplicationBatch.fromBytes(data, true);
        ObjectList<VEntity<Object, BlockId>> entities = rb.entities;
        Actions actions = new Actions();
        actions.Socket = rb.peer;
        // A batch with no entities yields an empty list, never null.
        if (entities == null) {
            return actions;
        }
        for (VEntity<Object, BlockId> en : entities) {
            byte[] value = null;
            switch (en.ActionType.Ord) {
                // 7: update, 9: insert
                case 7:
                // Only updates and inserts on tables that are not key-only carry a value page;
                // every other entry keeps a null Value.
                case 9: {
                    if (IsKeyOnlyTable(en.TableName)) {
                        break;
                    }
                    ReplicationBatch.SegmentBuffer buf = (ReplicationBatch.SegmentBuffer)
                            rb.pages.get(en.Value).getEncoded(null);
                    value = buf.extract();
                }
                break;
            }
            BEntity be = new BEntity();
            be.TableName = en.TableName;
            be.ActionType = en.ActionType;
            be.Key = en.Key;
            be.Value = value;
            // Length and AppID come from the entry's BlockId, so every entry's Value must be a
            // BlockId.
            be.Length = en.Value.lsb;
            be.AppID = en.Value.msb;
            actions.add(be);
        }
        return actions;
    }

    /**
     * the data will be committed to the given database.
     *
     * @param dest target database
     * @return the commit result of the target database
     */
    public CommitResult slaveReplicate(Database dest) {
        return slaveReplicate(dest, this);
    }

    /**
     * the actions of this data will be replayed in the given database.
     *
     * @param source the database receiving the actions.
     * @return the commit result of the database.
     */
    public CommitResult masterReplicate(Database source) {
        return masterReplicate(source, this);
    }

    /**
     * the actions of the data will be replayed in the given database.
     *
     * @param source the database receiving the actions
     * @param parms  replication data
     * @return the commit result of the database.
     */
    public static CommitResult masterReplicate(Database source, BoxData... parms) {
        // Long.MAX_VALUE is the default passed to Database.cube.
        return masterReplicate(source, Long.MAX_VALUE, parms);
    }

    /**
     * the actions of the data will be replayed in the given database.
     *
     * @param source the database receiving the actions
     * @param dest   the value passed to Database.cube when opening the box
     * @param parms  replication data
     * @return the commit result of the database.
     */
    public static CommitResult masterReplicate(Database source, long dest, BoxData... parms) {
        // All data are replayed into one box and committed once. The box is closed even when a
        // replay throws.
        Box box = source.cube(dest);
        try {
            for (BoxData bd : parms) {
                masterReplicate(box, bd);
            }
            return box.commit();
        } finally {
            box.close();
        }
    }

    /**
     * the actions of the data will be replayed in the box.
     *
     * @param box     the targeted box
     * @param boxdata the targeted data
     * @return a box you can continue to use
     */
    public static Box masterReplicate(Box box, BoxData boxdata) {
        // A null data, or one with no actions, leaves the box untouched.
        if (boxdata == null) {
            return box;
        }
        // The box must be a LocalBox, or the cast fails.
        LocalBox lb = (LocalBox) box;
        Actions acs = boxdata.getActions();
        if (acs == null || acs.size() <= 0) {
            return box;
        }
        for (BEntity entity : acs) {
            MasterAction(entity, lb);
        }
        return box;
    }

    /**
     * Action 6 deletes, 7 updates and 9 inserts. Any other action type raises an error.
     */
    private static boolean MasterAction(BEntity op, LocalBox box) {
        switch (op.ActionType.Ord) {
            case 6:
                return box.Delete(op.TableName, op.Key).has();
            case 7:
                // An update that finds no record falls back to an insert, so replaying onto a
                // store that lacks the row still creates it.
                if (box.Update(op.TableName, op.Key, op.Value).has()) {
                    return true;
                }
                return box.Insert(op.TableName, op.Value, op.Length).has();
            case 9:
                if (IsKeyOnlyTable(op.TableName)) {
                    // Key-only tables store the key itself with length 0.
                    return box.Insert(op.TableName, op.Key, 0).has();
                }
                return box.Insert(op.TableName, op.Value, op.Length).has();
        }
        return Errors.raise();
    }

    private static boolean IsKeyOnlyTable(String name) {
        return TableRules.isKeyOnly(name);
    }

    /**
     * Every element must be non-null.
     */
    protected static byte[][] Convert(BoxData[] p) {
        byte[][] cvt = new byte[p.length][];
        for (int i = 0; i < p.length; i++) {
            cvt[i] = p[i].toBytes();
        }
        return cvt;
    }

    /**
     * the data will be committed to the given database
     *
     * @param source the database receiving the data
     * @param parms  replication data
     * @return the commit result of the database
     */
    public static CommitResult slaveReplicate(Database source, BoxData... parms) {
        // A null or empty list returns OK without opening a box.
        if (parms == null || parms.length < 1) {
            return CommitResult.OK;
        }
        LocalBox box = (LocalBox) source.cube();
        try {
            byte[][] cvt = Convert(parms);
            return box.commit(cvt);
        } finally {
            box.close();
        }
    }

}
