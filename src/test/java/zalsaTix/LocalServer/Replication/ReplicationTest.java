/*
 * Checks the replication path end to end. A Recorder recycler on a master DB captures the
 * callbacks and BoxData of every commit. The tests feed those batches into replicas by
 * slaveReplicate, into other writable databases by masterReplicate, and into Mirror files, then
 * check the data, socket addresses and file bytes. Every DB is made through db, so closeAll closes
 * it after each test. Address -1 makes a replica; positive addresses make writable databases.
 */
package zalsaTix.LocalServer.Replication;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsaTix.LocalServer.*;
import zalsaTix.LocalServer.IO.BoxFileStreamConfig;

/**
 * Issue 6: recyclers, BoxData actions, slave and master replication, Mirror, HeaderInfo.
 */
public class ReplicationTest {

    public static class Item {
        public long id;
        public String name;
    }

    /** Records every callback and the BoxData of each batch. */
    static class Recorder extends IBoxRecycler3 {
        /**
         * Callback names in call order, e.g. receiving, received true, flushed for one commit.
         */
        final List<String> events = new ArrayList<String>();
        /**
         * One BoxData per committed batch, oldest first; all() and last() read this list.
         */
        final List<BoxData> datas = new ArrayList<BoxData>();
        /**
         * The socket of the latest received batch.
         */
        Socket socket;
        /**
         * Returned by enabled(); false stops callbacks for later commits.
         */
        boolean on = true;

        @Override
        public void onReceiving(Socket socket) {
            events.add("receiving");
        }

        @Override
        public void onReceived(Socket socket, BoxData outBox, boolean normal) {
            events.add("received " + normal);
            datas.add(outBox);
            this.socket = socket;
        }

        @Override
        public void onFlushed(Socket socket) {
            events.add("flushed");
        }

        @Override
        public boolean enabled() {
            return on;
        }

        @Override
        public void close() {
        }

        BoxData[] all() {
            return datas.toArray(new BoxData[0]);
        }

        BoxData last() {
            return datas.get(datas.size() - 1);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final List<DB> dbs = new ArrayList<DB>();
    final Recorder rec = new Recorder();

    @After
    public void closeAll() {
        for (DB db : dbs) {
            db.close();
        }
    }

    /**
     * Registers Item on every database, so replicas and copies share the master's table.
     */
    DB db(long address, File dir, IBoxRecycler recycler) {
        DB db = new DB(address, dir.getPath());
        db.getConfig().ensureTable(Item.class, "Item", "id");
        db.setBoxRecycler(recycler);
        dbs.add(db);
        return db;
    }

    DB master() throws Exception {
        // Address 1 with the Recorder attached; this is the tests' master.
        return db(1, tmp.newFolder(), rec);
    }

    static Item item(long id, String name) {
        Item it = new Item();
        it.id = id;
        it.name = name;
        return it;
    }

    static void insert(DB db, long... ids) {
        LocalBox box = (LocalBox) db.open().cube();
        try {
            for (long id : ids) {
                // has() checks that the Insert reported success.
                assertTrue(box.Insert("Item", item(id, "n" + id), 0).has());
            }
            // All ids go in one box, so they form one batch.
            assertEquals(CommitResult.OK, box.commit());
        } finally {
            box.close();
        }
    }

    static void update(DB db, long id, String name) {
        LocalBox box = (LocalBox) db.open().cube();
        box.Update("Item", id, item(id, name));
        assertEquals(CommitResult.OK, box.commit());
        box.close();
    }

    static String name(Database db, long id) {
        // A cube opened straight on the Database, closed in finally.
        LocalBox box = (LocalBox) db.cube();
        try {
            Item it = box.SelectByKey(Item.class, "Item", false, id);
            return it == null ? null : it.name;
        } finally {
            box.close();
        }
    }

    @Test
    public void recyclerCallbacksAroundEachCommit() throws Exception {
        DB db = master();
        // open(5) gives the box destination address 5, checked on the recorded socket below.
        LocalBox box = (LocalBox) db.open(5).cube();
        // Clears events from database setup so only this commit's callbacks remain.
        rec.events.clear();
        box.Insert("Item", item(1, "a"), 0);
        assertEquals(CommitResult.OK, box.commit());
        box.close();
        assertEquals("[receiving, received true, flushed]", rec.events.toString());
        assertEquals(1L, rec.socket.SourceAddress);
        assertEquals(5L, rec.socket.DestAddress);

        rec.on = false;
        insert(db, 2);
        // With enabled() false the commit adds no events, leaving the three from before.
        assertEquals(3, rec.events.size());
    }

    @Test
    public void actionsListInsertUpdateDelete() throws Exception {
        DB db = master();
        insert(db, 1, 2);
        // The batch of insert(1, 2) lists one Insert per id, in insert order.
        BoxData.Actions ins = rec.last().getActions();
        assertEquals(2, ins.size());
        assertEquals(1L, ins.Socket.SourceAddress);
        BEntity first = ins.get(0);
        assertEquals("Item", first.TableName);
        assertEquals(ActionType.Insert, first.ActionType);
        assertEquals(1L, first.Key);
        // Value holds the serialized record, and ObjectConvert decodes it back to an Item.
        assertEquals("n1", ByteTool.ObjectConvert(Item.class, first.Value, 0).name);

        LocalBox box = (LocalBox) db.open().cube();
        box.Update("Item", 1L, item(1, "changed"));
        box.Delete("Item", 2L);
        assertEquals(CommitResult.OK, box.commit());
        box.close();
        BoxData.Actions ud = rec.last().getActions();
        assertEquals(2, ud.size());
        assertEquals(ActionType.Update, ud.get(0).ActionType);
        assertEquals("changed", ByteTool.ObjectConvert(Item.class, ud.get(0).Value, 0).name);
        assertEquals(ActionType.Delete, ud.get(1).ActionType);
        assertEquals(2L, ud.get(1).Key);
        // A Delete carries only its key; Value is null.
        assertNull(ud.get(1).Value);
    }

    @Test
    public void slaveReplicateIntoReplica() throws Exception {
        DB db = master();
        insert(db, 1, 2);
        Database replica = db(-1, tmp.newFolder(), null).open().getDatabase();
        // Replays every batch the master produced, in order.
        assertEquals(CommitResult.OK, BoxData.slaveReplicate(replica, rec.all()));
        assertEquals("n2", name(replica, 2));
        // a malformed batch is refused, and the replica still takes the next one
        byte[] good = rec.last().toBytes();
        try {
            // One extra trailing byte makes the batch malformed, so slaveReplicate throws.
            BoxData.slaveReplicate(replica, new BoxData(Arrays.copyOf(good, good.length + 1)));
            fail("a malformed batch is refused");
        } catch (RuntimeException expected) {
        }
        insert(db, 3);
        // The instance form replays a single batch.
        assertEquals(CommitResult.OK, rec.last().slaveReplicate(replica));
        assertEquals("n3", name(replica, 3));
    }

    @Test
    public void masterReplicateReplaysActions() throws Exception {
        DB db = master();
        insert(db, 1, 2);
        Database other = db(2, tmp.newFolder(), null).open().getDatabase();
        // Replays the actions of the last batch into a writable database with address 2.
        assertEquals(CommitResult.OK, rec.last().masterReplicate(other));
        assertEquals("n1", name(other, 1));

        update(db, 2, "u2");
        BoxData update = rec.last();
        insert(db, 4);
        // the third database lacks record 2: its update inserts it
        Database third = db(3, tmp.newFolder(), null).open().getDatabase();
        // The static form takes several batches, applied in order.
        assertEquals(CommitResult.OK, BoxData.masterReplicate(third, update, rec.last()));
        assertEquals("u2", name(third, 2));
        assertEquals("n4", name(third, 4));
    }

    @Test
    public void boxSocketThroughServerRecycler() throws Exception {
        final File dir = tmp.newFolder();
        LocalDatabaseServer server = new LocalDatabaseServer() {
            @Override
            protected DatabaseConfig BuildDatabaseConfig(long address) {
                BoxFileStreamConfig c = new BoxFileStreamConfig();
                // Each database the server builds keeps its files in the temp folder and declares
                // Item.
                c.LocalRootPath = GlobalDatabaseConfig.FixRoot(dir.getPath());
                c.W.ensureTable(Item.class, "Item", "id");
                return c;
            }

            @Override
            protected IBoxRecycler BuildBoxRecycler(long address, DatabaseConfig config) {
                return rec;
            }
        };
        try {
            // Database address 3, box destination 7.
            LocalBox box = (LocalBox) server.getInstance(3).cube(7);
            Socket s = box.getSocket();
            box.Insert("Item", item(1, "a"), 0);
            box.commit();
            box.close();
            assertEquals(3L, s.SourceAddress);
            assertEquals(7L, s.DestAddress);
            // The recycler receives the box's own Socket object.
            assertSame(s, rec.socket);
            assertEquals(s.ID, rec.last().getActions().Socket.ID);
        } finally {
            server.close();
        }
    }

    @Test
    public void mirrorWritesDatabaseFile() throws Exception {
        DB db = master();
        insert(db, 1, 2);
        File dir = tmp.newFolder();
        Mirror m = Mirror.Create(1, dir.getPath());
        m.write(rec.all());
        // Writes 2 bytes from offset 1 of the array, 8 and 7, at file position 10000.
        m.write(10000, new byte[]{9, 8, 7, 6}, 1, 2);
        m.close();
        assertEquals(8, bytesAt(new File(dir, "db1.ibx"), 10000, 2)[0]);
        // A DB at address 1 on the mirror folder reads the mirrored data.
        DB copy = db(1, dir, null);
        assertEquals("n2", name(copy.open().getDatabase(), 2));
    }

    @Test
    public void headerInfoReplayedThroughMirror() throws Exception {
        File from = tmp.newFolder();
        DB db = db(1, from, rec);
        insert(db, 1);
        IBStreamReader reader = db.open().getDatabase().createFileReader();
        HeaderInfo h = reader.readHeaderInfo();
        reader.close();
        // The header from the reader matches the file bytes from Start for MaxLength.
        assertArrayEquals(bytesAt(new File(from, "db1.ibx"), HeaderInfo.Start, HeaderInfo.MaxLength), h.Buffer);
        // A negative position counts back from the end of the buffer, so -8 and MaxLength-8 reach
        // the same 8 bytes.
        h.writeLong(-8, 0x1122334455667788L);
        assertEquals(0x1122334455667788L, h.readLong(HeaderInfo.MaxLength - 8));
        assertEquals(0x1122334455667788L, h.readLong(-8));
        File dir = tmp.newFolder();
        Mirror m = Mirror.Create(1, dir.getPath());
        m.write(rec.all());
        // The header is applied after the batches, so the mirror file ends with the same header
        // bytes.
        m.write(h.asBoxData());
        m.close();
        assertArrayEquals(h.Buffer, bytesAt(new File(dir, "db1.ibx"), HeaderInfo.Start, HeaderInfo.MaxLength));
    }

    @Test
    public void onlyCommittedBatchesReachRecycler() throws Exception {
        DB db = master();
        insert(db, 1);
        int n = rec.datas.size();
        LocalBox open = (LocalBox) db.open().cube();
        open.Insert("Item", item(2, "x"), 0);
        // Closed without commit, so item 2 never reaches the recycler.
        open.close();
        LocalBox a = (LocalBox) db.open().cube();
        LocalBox b = (LocalBox) db.open().cube();
        a.Update("Item", 1L, item(1, "a"));
        b.Update("Item", 1L, item(1, "b"));
        assertEquals(CommitResult.OK, a.commit());
        // b changed the same row that a committed first, so b's commit reports Conflict.
        assertEquals(CommitResult.Conflict, b.commit());
        a.close();
        b.close();
        // a rollback may still write freed blocks, but only committed actions are listed
        List<BEntity> actions = new ArrayList<BEntity>();
        for (BoxData d : rec.datas.subList(n, rec.datas.size())) {
            actions.addAll(d.getActions());
        }
        // Only a's update appears across every batch since n.
        assertEquals(1, actions.size());
        assertEquals("a", actions.get(0).select(Item.class).name);
        Database replica = db(-1, tmp.newFolder(), null).open().getDatabase();
        BoxData.slaveReplicate(replica, rec.all());
        assertEquals("a", name(replica, 1));
        // The uncommitted insert of 2 is absent from the replica too.
        assertNull(name(replica, 2));
    }

    @Test
    public void addressesRuleWhoWritesAndWhoReplicates() throws Exception {
        DB db = master();
        insert(db, 1);
        DB replicaDb = db(-1, tmp.newFolder(), null);
        Database replica = replicaDb.open().getDatabase();
        LocalBox rbox = (LocalBox) replica.cube();
        try {
            rbox.Insert("Item", item(9, "x"), 0);
            fail("a replica refuses Insert");
        } catch (RuntimeException expected) {
        } finally {
            rbox.close();
        }
        LocalBox mbox = (LocalBox) db.open().cube();
        try {
            // Replicated batch bytes handed to a master's commit must throw.
            mbox.commit(new byte[][]{rec.last().toBytes()});
            fail("a positive address refuses replicated batches");
        } catch (RuntimeException expected) {
        } finally {
            mbox.close();
        }
        // An empty batch list is accepted.
        assertEquals(CommitResult.OK, BoxData.slaveReplicate(replica, new BoxData[0]));
        assertEquals(CommitResult.OK, BoxData.slaveReplicate(replica, rec.all()));
        replicaDb.close();
        // The replica's state survives close and reopen.
        assertEquals("n1", name(replicaDb.open().getDatabase(), 1));
    }

    @Test
    public void laterBatchesWinWhenMerged() throws Exception {
        DB db = master();
        insert(db, 1);
        update(db, 1, "v1");
        update(db, 1, "v2");
        update(db, 1, "v3");
        Database replica = db(-1, tmp.newFolder(), null).open().getDatabase();
        BoxData.slaveReplicate(replica, rec.all());
        // Batches replayed in order leave the last update.
        assertEquals("v3", name(replica, 1));
        File dir = tmp.newFolder();
        Mirror m = Mirror.Create(1, dir.getPath(), true);
        m.write(rec.all());
        m.write(20000, new byte[]{5, 6}, 0, 2);
        m.close();
        // Writes 5 and 6 at positions 20000 and 20001; the second is checked.
        assertEquals(6, bytesAt(new File(dir, "db1.ibx"), 20001, 1)[0]);
        // The mirror file opens as a database showing the last update.
        assertEquals("v3", name(db(1, dir, null).open().getDatabase(), 1));
    }

    @Test
    public void masterReplayOfExistingKeyStoresNothing() throws Exception {
        DB db = master();
        insert(db, 1, 2);
        BoxData batch = rec.last();
        Database other = db(2, tmp.newFolder(), null).open().getDatabase();
        LocalBox box = (LocalBox) other.cube();
        box.Insert("Item", item(2, "mine"), 0);
        box.commit();
        box.close();
        // one box for the whole replay: the refused key leaves nothing of the batch
        assertEquals(CommitResult.Duplicate, batch.masterReplicate(other));
        assertNull(name(other, 1));
        assertEquals("mine", name(other, 2));
    }

    static byte[] bytesAt(File f, int pos, int len) throws Exception {
        // Reads the whole file and returns the len bytes starting at pos.
        return Arrays.copyOfRange(Files.readAllBytes(f.toPath()), pos, pos + len);
    }
}
