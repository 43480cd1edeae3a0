package zalsaTix.LocalServer.Replication;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.ByteTool;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.Database;
import zalsaTix.LocalServer.LocalBox;

/**
 * Issue 6: recyclers, BoxData actions, slave and master replication, Mirror, HeaderInfo.
 */
public class ReplicationTest {

    public static class Item {
        public long id;
        public String name;
    }

    /** Records every callback; collects the BoxData of each commit. */
    static class Recorder extends IBoxRecycler3 {
        final List<String> events = new ArrayList<String>();
        final List<BoxData> datas = new ArrayList<BoxData>();
        final List<Socket> sockets = new ArrayList<Socket>();
        boolean on = true;

        @Override
        public void onReceiving(Socket socket) {
            events.add("receiving");
        }

        @Override
        public void onReceived(Socket socket, BoxData outBox, boolean normal) {
            events.add("received " + normal);
            datas.add(outBox);
            sockets.add(socket);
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

    @After
    public void closeAll() {
        for (DB db : dbs) {
            db.close();
        }
    }

    DB db(long address, File dir, IBoxRecycler recycler) {
        DB db = new DB(address, dir.getPath());
        db.getConfig().ensureTable(Item.class, "Item", "id");
        db.setBoxRecycler(recycler);
        dbs.add(db);
        return db;
    }

    DB master(Recorder rec) throws Exception {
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
                assertTrue(box.Insert("Item", item(id, "n" + id), 0).has());
            }
            assertEquals(CommitResult.OK, box.commit());
        } finally {
            box.close();
        }
    }

    static String name(Database db, long id) {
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
        Recorder rec = new Recorder();
        DB db = master(rec);
        LocalBox box = (LocalBox) db.open(5).cube();
        rec.events.clear();
        rec.datas.clear();
        rec.sockets.clear();
        box.Insert("Item", item(1, "a"), 0);
        assertEquals(CommitResult.OK, box.commit());
        box.close();
        assertEquals("[receiving, received true, flushed]", rec.events.toString());
        assertNotNull(rec.last().toBytes());
        assertEquals(1L, rec.sockets.get(0).SourceAddress);
        assertEquals(5L, rec.sockets.get(0).DestAddress);

        rec.on = false;
        insert(db, 2);
        assertEquals(3, rec.events.size());
    }

    @Test
    public void actionsListInsertUpdateDelete() throws Exception {
        Recorder rec = new Recorder();
        DB db = master(rec);
        insert(db, 1, 2);
        BoxData.Actions ins = rec.last().getActions();
        assertEquals(2, ins.size());
        assertEquals(1L, ins.Socket.SourceAddress);
        BEntity first = ins.get(0);
        assertEquals("Item", first.TableName);
        assertEquals(ActionType.Insert, first.ActionType);
        assertEquals(1L, first.Key);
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
        assertNull(ud.get(1).Value);
    }

    @Test
    public void slaveReplicateIntoReplica() throws Exception {
        Recorder rec = new Recorder();
        DB db = master(rec);
        insert(db, 1, 2);
        Database replica = db(-1, tmp.newFolder(), null).open().getDatabase();
        assertEquals(CommitResult.OK, BoxData.slaveReplicate(replica, rec.all()));
        assertEquals("n2", name(replica, 2));
        insert(db, 3);
        assertEquals(CommitResult.OK, rec.last().slaveReplicate(replica));
        assertEquals("n3", name(replica, 3));
    }

    @Test
    public void masterReplicateReplaysActions() throws Exception {
        Recorder rec = new Recorder();
        DB db = master(rec);
        insert(db, 1, 2);
        Database other = db(2, tmp.newFolder(), null).open().getDatabase();
        assertEquals(CommitResult.OK, rec.last().masterReplicate(other));
        assertEquals("n1", name(other, 1));

        LocalBox box = (LocalBox) db.open().cube();
        box.Update("Item", 2L, item(2, "u2"));
        box.Insert("Item", item(4, "n4"), 0);
        box.commit();
        box.close();
        Database third = db(3, tmp.newFolder(), null).open().getDatabase();
        assertEquals(CommitResult.OK, BoxData.masterReplicate(third, rec.last()));
        assertEquals("u2", name(third, 2));
        assertEquals("n4", name(third, 4));
    }

    @Test
    public void boxSocket() throws Exception {
        Recorder rec = new Recorder();
        DB db = master(rec);
        LocalBox box = (LocalBox) db.open(7).cube();
        Socket s = box.getSocket();
        box.Insert("Item", item(1, "a"), 0);
        box.commit();
        box.close();
        assertEquals(1L, s.SourceAddress);
        assertEquals(7L, s.DestAddress);
        assertEquals(s.ID, rec.last().getActions().Socket.ID);
    }

    @Test
    public void mirrorWritesDatabaseFile() throws Exception {
        Recorder rec = new Recorder();
        DB db = master(rec);
        insert(db, 1, 2);
        File dir = tmp.newFolder();
        Mirror m = Mirror.Create(1, dir.getPath());
        m.write(rec.all());
        m.write(10000, new byte[]{9, 8, 7, 6}, 1, 2);
        m.close();
        assertEquals(8, bytesAt(new File(dir, "db1.ibx"), 10000, 2)[0]);
        DB copy = db(1, dir, null);
        assertEquals("n2", name(copy.open().getDatabase(), 2));
    }

    @Test
    public void headerInfoReplayedThroughMirror() throws Exception {
        Recorder rec = new Recorder();
        DB db = master(rec);
        insert(db, 1);
        IBStreamReader reader = db.open().getDatabase().createFileReader();
        HeaderInfo h = reader.readHeaderInfo();
        reader.close();
        h.writeLong(-8, 0x1122334455667788L);
        assertEquals(0x1122334455667788L, h.readLong(HeaderInfo.MaxLength - 8));
        File dir = tmp.newFolder();
        Mirror m = Mirror.Create(1, dir.getPath());
        m.write(rec.all());
        m.write(h.asBoxData());
        m.close();
        assertArrayEquals(h.Buffer, bytesAt(new File(dir, "db1.ibx"), HeaderInfo.Start, HeaderInfo.MaxLength));
    }

    static byte[] bytesAt(File f, long pos, int len) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            byte[] b = new byte[len];
            raf.seek(pos);
            raf.readFully(b);
            return b;
        } finally {
            raf.close();
        }
    }
}
