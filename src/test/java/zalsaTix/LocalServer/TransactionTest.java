/*
 * Runs transactions through DB and LocalBox: insert, update, delete, key and query reads, and the
 * commit outcomes OK, Duplicate, IndexConstraint and Conflict. open() defines every table and must
 * be called first in each test; the After hook closes db. The helpers each open a fresh box, do
 * one operation, commit and close, so every helper call is a separate transaction. Later tests
 * check index order under heavy inserts and deletes, composite keys with a descending part, and
 * unique versus non-unique index entries. Two tests go below DB, to TurnSequencer and
 * DatabaseInstance.
 */
package zalsaTix.LocalServer;

import static org.junit.Assert.*;

import java.io.File;
import java.util.*;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsaTix.LocalServer.E.CommitException;
import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.DatabaseInstance;
import zalsaTix.bytecodes.DbTransaction;
import zalsaTix.bytecodes.Provider;
import zalsaTix.bytecodes.ReplicationBatch;
import zalsaTix.bytecodes.TurnSequencer;

/**
 * Issue 3: transactions through DB and LocalBox, then the tree and comparator rules under them.
 */
public class TransactionTest {

    public static class Rec {
        public long id, ver;
        public String name, note;
    }

    public static class Pair {
        public int a;
        public long b;
        public String v;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    DB db;

    @After
    public void close() {
        if (db != null) {
            db.close();
        }
    }

    void open() {
        db = new DB(1, tmp.getRoot().getPath());
        DatabaseConfig.Config c = db.getConfig();
        // Rec, Uq and ByName share the Rec type. Rec has a non-unique name index, Uq a unique one,
        // ByName is keyed by name itself, Pair is keyed on a ascending then b descending, and Inc
        // and IncMap carry update-increment ver columns.
        c.ensureTable(Rec.class, "Rec", "id").ensureIndex(Rec.class, "Rec", "name");
        c.ensureTable(Rec.class, "Uq", "id").ensureIndex(Rec.class, "Uq", true, "name");
        c.ensureTable(Rec.class, "ByName", "name");
        c.ensureTable(Pair.class, "Pair", "a", "b desc");
        c.ensureTable(Rec.class, "Inc", "id").ensureUpdateIncrementIndex(Rec.class, "Inc", "ver");
        // For map-backed tables a sample map serves as the column template; map sets ver to 0L so
        // the column is a long.
        c.ensureTable("IncMap", map(0, ""), "id").ensureUpdateIncrementIndex("IncMap", map(0, ""), "ver")
                .ensureIndex("IncMap", map(0, ""), true, "name");
    }

    LocalBox box() {
        return (LocalBox) db.open().cube();
    }

    static Rec rec(long id, String name) {
        Rec r = new Rec();
        r.id = id;
        r.name = name;
        return r;
    }

    static HashMap<String, Object> map(long id, String name) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("id", id);
        m.put("name", name);
        m.put("ver", 0L);
        return m;
    }

    static Pair pair(int a, long b) {
        Pair p = new Pair();
        p.a = a;
        p.b = b;
        // v records the key pair as text, for example pair(1, 2) gives "1/2"; select returns it
        // for Pair rows.
        p.v = a + "/" + b;
        return p;
    }

    CommitResult insert(String table, Object... values) {
        LocalBox box = box();
        try {
            for (Object v : values) {
                assertTrue(box.Insert(table, v, 0).has());
            }
            return box.commit();
        } finally {
            box.close();
        }
    }

    CommitResult update(String table, Object key, Object value) {
        LocalBox box = box();
        try {
            assertTrue(box.Update(table, key, value).has());
            return box.commit();
        } finally {
            box.close();
        }
    }

    <T> T get(Class<T> type, String table, Object key) {
        LocalBox box = box();
        try {
            return box.SelectByKey(type, table, false, key);
        } finally {
            box.close();
        }
    }

    /**
     * Each row becomes its v value if it has one, otherwise its id, so Pair queries give strings
     * and the others give ids.
     */
    List<Object> select(String ql, Object... args) {
        LocalBox box = box();
        try {
            List<Object> r = new ArrayList<Object>();
            for (Map<?, ?> x : box.select(HashMap.class, ql, args)) {
                r.add(x.containsKey("v") ? x.get("v") : x.get("id"));
            }
            return r;
        } finally {
            box.close();
        }
    }

    void assertDuplicate(String table, Object key, Object... recs) {
        // Duplicate must first come back from a full commit of the records. The records are then
        // inserted again in a new box without committing, and the next read of that table must
        // throw CommitException naming the table and key. The key is compared as text, so a
        // primary long key 1 is passed as "1".
        assertEquals(CommitResult.Duplicate, insert(table, recs));
        // the box that holds the refused key names table and key once it reads that table
        LocalBox box = box();
        try {
            for (Object v : recs) {
                box.Insert(table, v, 0);
            }
            box.SelectByKey(Object.class, table, false, key);
            fail("a read after a refused key goes on");
        } catch (CommitException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(table) && e.getMessage().contains(key.toString()));
        } finally {
            box.close();
        }
    }

    static String text(int n) {
        char[] c = new char[n];
        Arrays.fill(c, 'n');
        return new String(c);
    }

    @Test
    public void updateChangesMovesAndMisses() {
        open();
        assertEquals(CommitResult.OK, insert("Rec", rec(1, "a"), rec(2, "b")));
        assertEquals(CommitResult.OK, update("Rec", 1L, rec(1, "c")));
        assertEquals("c", get(Rec.class, "Rec", 1L).name);
        // a longer record no longer fits its block and moves
        long block = get(BEntity.class, "Rec", 1L).AppID;
        Rec big = rec(1, "d");
        big.note = text(300);
        assertEquals(CommitResult.OK, update("Rec", 1L, big));
        assertNotEquals(block, get(BEntity.class, "Rec", 1L).AppID);
        assertEquals(big.note, get(Rec.class, "Rec", 1L).note);
        assertEquals(Arrays.asList(1L), select("from Rec where name == ?", "d"));
        assertTrue(select("from Rec where name == ?", "c").isEmpty());
        LocalBox box = box();
        // Updating a key that does not exist reports has() false instead of throwing.
        assertFalse(box.Update("Rec", 9L, rec(9, "z")).has());
        box.close();
    }

    @Test
    public void deleteRemovesRecordAndIndexEntriesAndReusesBlocks() {
        open();
        assertEquals(CommitResult.OK, insert("Uq", rec(1, "x"), rec(2, "y")));
        LocalBox box = box();
        assertTrue(box.Delete("Uq", 1L).has());
        // Deleting a missing key also reports false, and the box's commit still succeeds.
        assertFalse(box.Delete("Uq", 7L).has());
        assertEquals(CommitResult.OK, box.commit());
        box.close();
        assertNull(get(Rec.class, "Uq", 1L));
        // Deleting id 1 also freed its unique name "x", so id 3 can take it.
        assertEquals(CommitResult.OK, insert("Uq", rec(3, "x")));

        File file = new File(tmp.getRoot(), "db1.ibx");
        long size = 0;
        for (int round = 0; round < 200; round++) {
            Rec[] recs = new Rec[20];
            box = box();
            for (int i = 0; i < recs.length; i++) {
                recs[i] = rec(100 + i, "n" + i);
                recs[i].note = text(100);
                box.Insert("Rec", recs[i], 0);
            }
            assertEquals(CommitResult.OK, box.commit());
            box.close();
            box = box();
            for (Rec r : recs) {
                assertTrue(box.Delete("Rec", r.id).has());
            }
            assertEquals(CommitResult.OK, box.commit());
            box.close();
            // Records the file length after round 20 (21 rounds done). The remaining 179 rounds
            // each insert and delete 20 records, and the length must not grow, so freed blocks are
            // reused.
            size = round == 20 ? file.length() : size;
        }
        assertEquals(size, file.length());
        assertTrue(select("from Rec").isEmpty());
    }

    @Test
    public void compositeKeySelectByKey() {
        open();
        assertEquals(CommitResult.OK, insert("Pair", pair(1, 1), pair(1, 2), pair(2, 1)));
        // A composite key is passed as an Object[] in key order, with b as a Long to match the
        // field.
        assertEquals("1/2", get(Pair.class, "Pair", new Object[] { 1, 2L }).v);
        assertNull(get(Pair.class, "Pair", new Object[] { 2, 2L }));
    }

    @Test
    public void nonUniqueHoldsManyUniqueAndPrimaryRefuseSecond() {
        open();
        assertEquals(CommitResult.OK, insert("Rec", rec(1, "x"), rec(2, "x"), rec(3, "y")));
        assertEquals(2, select("from Rec where name == ?", "x").size());

        assertEquals(CommitResult.OK, insert("Uq", rec(1, "x")));
        // In the second call both records break a constraint: rec(1, "w") repeats primary key 1.
        // The other record in each commit is refused along with it, so Uq still holds only id 1.
        assertDuplicate("Uq", "x", rec(2, "y"), rec(3, "x"));
        assertDuplicate("Uq", "1", rec(4, "z"), rec(1, "w"));
        assertEquals(CommitResult.OK, insert("IncMap", map(1, "p")));
        assertDuplicate("IncMap", "p", map(2, "p"));
        assertEquals(Arrays.asList(1L), select("from Uq"));
        assertEquals("x", get(Rec.class, "Uq", 1L).name);
    }

    @Test
    public void keyPastItsSlotRefusesTheWholeCommit() {
        open();
        assertEquals(CommitResult.OK, insert("ByName", rec(1, text(32))));
        // A 32-char key fits but a 40-char one gives IndexConstraint, and the whole commit is
        // dropped, including "short". This holds for the ByName primary key and for Uq's unique
        // name index alike.
        assertEquals(CommitResult.IndexConstraint, insert("ByName", rec(2, "short"), rec(3, text(40))));
        assertEquals(CommitResult.IndexConstraint, insert("Uq", rec(4, "short"), rec(5, text(40))));
        assertEquals(Arrays.asList(1L), select("from ByName"));
        assertEquals(Arrays.asList(), select("from Uq"));
        assertNull(get(Rec.class, "ByName", "short"));
        assertNull(get(Rec.class, "Uq", 5L));
    }

    @Test
    public void laterCommitConflictsAndKeepSeesOtherCommits() {
        open();
        assertEquals(CommitResult.OK, insert("Rec", rec(1, "a"), rec(2, "b")));
        LocalBox one = box(), two = box();
        // Both boxes change id 1; the first commit wins and the second gets Conflict.
        one.Update("Rec", 1L, rec(1, "one"));
        two.Update("Rec", 1L, rec(1, "two"));
        assertEquals(CommitResult.OK, one.commit());
        assertEquals(CommitResult.Conflict, two.commit());
        one.close();
        two.close();
        assertEquals("one", get(Rec.class, "Rec", 1L).name);

        LocalBox kept = box();
        // The read with true keeps record 2 in this box's view. Another commit then changes record
        // 2, so this box's commit conflicts even though it only inserts id 5, and id 5 is never
        // stored.
        assertEquals("b", kept.SelectByKey(Rec.class, "Rec", true, 2L).name);
        assertEquals(CommitResult.OK, update("Rec", 2L, rec(2, "other")));
        kept.Insert("Rec", rec(5, "e"), 0);
        assertEquals(CommitResult.Conflict, kept.commit());
        kept.close();
        // keep never deletes
        kept = box();
        assertEquals("other", kept.SelectByKey(Rec.class, "Rec", true, 2L).name);
        // A box that only kept a read and wrote nothing commits OK.
        assertEquals(CommitResult.OK, kept.commit());
        kept.close();
        assertEquals(Arrays.asList(1L, 2L), select("from Rec"));
    }

    @Test(timeout = 5000)
    public void commitCompletionsRunInTurnPastAFailedOne() {
        TurnSequencer turns = new TurnSequencer();
        // Providers are wrapped by the same TurnSequencer, so each one waits for its turn. The
        // first throws; the exception must reach its caller, and the second must still run and
        // return null. The timeout fails the test if the second waits forever.
        Provider<ReplicationBatch> failing = turns.sequenced(new Provider<ReplicationBatch>() {
            public ReplicationBatch provide() {
                throw new IllegalStateException("swap in failed");
            }
        });
        Provider<ReplicationBatch> next = turns.sequenced(new Provider<ReplicationBatch>() {
            public ReplicationBatch provide() {
                return null;
            }
        });
        try {
            failing.provide();
            fail("the failure reaches its caller");
        } catch (IllegalStateException expected) {
        }
        assertNull(next.provide());
    }

    @Test
    public void boxClosedWithoutCommitStoresNothing() {
        open();
        LocalBox box = box();
        box.Insert("Rec", rec(1, "a"), 0);
        box.close();
        // Closing without commit discards the insert.
        assertNull(get(Rec.class, "Rec", 1L));
    }

    @Test
    public void updateIncrementIndexTakesCounterAtCommit() {
        open();
        // one counter value per commit
        assertEquals(CommitResult.OK, insert("Inc", rec(1, "a"), rec(2, "b")));
        assertEquals(CommitResult.OK, insert("Inc", rec(3, "c")));
        // Ids 1 and 2 share v1 because they were inserted in one commit. Id 3 gets a larger value,
        // and updating id 1 gives it one above v3, so the ver index then orders ids 2, 3, 1.
        long v1 = get(Rec.class, "Inc", 1L).ver, v3 = get(Rec.class, "Inc", 3L).ver;
        assertTrue(v1 > 0 && v3 > v1);
        assertEquals(v1, get(Rec.class, "Inc", 2L).ver);
        assertEquals(CommitResult.OK, update("Inc", 1L, rec(1, "d")));
        assertTrue(get(Rec.class, "Inc", 1L).ver > v3);
        LocalBox box = box();
        // getIndexName reports which index the query will use.
        assertEquals("Inc.ver", box.getIndexName("from Inc where ver >= ?"));
        box.close();
        assertEquals(Arrays.asList(2L, 3L, 1L), select("from Inc where ver >= ?", 0L));

        assertEquals(CommitResult.OK, insert("IncMap", map(7, "m")));
        // The map table's counter value is also above v3, so the counter grows across tables in
        // this database, and an update raises it again.
        long mv = (Long) get(HashMap.class, "IncMap", 7L).get("ver");
        assertTrue(mv > v3);
        assertEquals(CommitResult.OK, update("IncMap", 7L, map(7, "n")));
        assertTrue((Long) get(HashMap.class, "IncMap", 7L).get("ver") > mv);
    }

    @Test
    public void selectByKeyAsBEntityAndObject() {
        open();
        insert("Rec", rec(1, "a"));
        BEntity e = get(BEntity.class, "Rec", 1L);
        assertEquals("Rec", e.TableName);
        // The BEntity carries the table name, key, block id, length and the raw Value bytes. Read
        // as Object.class, the lookup returns just the key.
        assertEquals(1L, e.Key);
        assertTrue(e.AppID != 0 && e.Length > 0);
        assertEquals("a", ByteTool.ObjectConvert(Rec.class, e.Value, 0).name);
        assertEquals(1L, get(Object.class, "Rec", 1L));
    }

    @Test
    public void countersAdvanceAndSurviveReopen() {
        BoxFileStreamConfig cfg = new BoxFileStreamConfig();
        cfg.LocalRootPath = GlobalDatabaseConfig.FixRoot(tmp.getRoot().getPath());
        long last = 0;
        for (int open = 0; open < 2; open++) {
            // Two successive instances over the same root. The first reads counter values 1 and 2;
            // after commit and flush, the second reads 3 and 4, so the counter survives reopen.
            DatabaseInstance inst = new DatabaseInstance(1, DatabaseConfig.GetNameByAddrDefault(1), cfg, null);
            DbTransaction tx = inst.openSession(Socket.Create(UUID.randomUUID(), 0, 0, null));
            long a = tx.readLongFrom((short) 3, 1);
            assertEquals(last + 1, a);
            last = tx.readLongFrom((short) 3, 1);
            assertEquals(a + 1, last);
            assertEquals(CommitResult.OK, tx.commit(null));
            inst.flush();
        }
    }

    @Test
    public void schemataAndStatus() {
        open();
        Database d = db.open().getDatabase();
        assertTrue(d.getSchemata().keySet().containsAll(Arrays.asList("Rec", "Uq", "Pair", "Inc", "IncMap")));
        // BoxCount goes up by one for each open box and back down on close. Shutdown stays null
        // until the database is closed.
        int base = d.getStatus().BoxCount;
        Box a = d.cube(), b = d.cube();
        assertEquals(base + 2, d.getStatus().BoxCount);
        a.close();
        b.close();
        assertEquals(base, d.getStatus().BoxCount);
        assertNull(d.getStatus().Shutdown);
        db.close();
        assertNotNull(d.getStatus().Shutdown);
    }

    // the rules underneath

    @Test
    public void pageSplitsAndRemovalsInBothOrders() {
        open();
        int n = 3000;
        List<Object> keys = new ArrayList<Object>();
        for (long i = 1; i <= n; i++) {
            keys.add(i);
        }
        for (boolean ascending : new boolean[] { true, false }) {
            List<Object> shuffled = new ArrayList<Object>(keys);
            // The shuffle seed is fixed, so the insert order repeats from run to run; select must
            // still return keys 1 to 3000 ascending.
            Collections.shuffle(shuffled, new Random(n));
            LocalBox box = box();
            for (Object k : shuffled) {
                box.Insert("Rec", rec((Long) k, "n" + ((Long) k % 7)), 0);
            }
            assertEquals(CommitResult.OK, box.commit());
            box.close();
            assertEquals(keys, select("from Rec"));
            // remove the first or the last two thirds, in that order, then the rest
            List<Object> gone = ascending ? keys.subList(0, n * 2 / 3) : keys.subList(n / 3, n);
            List<Object> left = ascending ? keys.subList(n * 2 / 3, n) : keys.subList(0, n / 3);
            for (List<Object> part : Arrays.asList(gone, left)) {
                box = box();
                for (int i = 0; i < part.size(); i++) {
                    assertTrue(box.Delete("Rec", part.get(ascending ? i : part.size() - 1 - i)).has());
                }
                assertEquals(CommitResult.OK, box.commit());
                box.close();
                assertEquals(part == gone ? left : Collections.emptyList(), select("from Rec"));
                // n / 3 / 7 is 142. Keys 2001..3000 hold 143 multiples of 7 and keys 1..1000 hold
                // 142, so a delta of 1 covers both directions.
                assertEquals(part == gone ? n / 3 / 7 : 0, select("from Rec where name == ?", "n0").size(), 1);
            }
        }
    }

    @Test
    public void uniqueAndNonUniqueComparators() {
        open();
        // non-unique: equal values are told apart by record, so one goes and the others stay
        assertEquals(CommitResult.OK, insert("Rec", rec(1, "x"), rec(2, "x"), rec(3, "x"), rec(4, "x")));
        LocalBox box = box();
        box.Delete("Rec", 3L);
        box.Update("Rec", 2L, rec(2, "y"));
        assertEquals(CommitResult.OK, box.commit());
        box.close();
        // After deleting id 3 and moving id 2 to "y", the "x" entries for 1 and 4 must remain.
        assertEquals(new HashSet<Object>(Arrays.asList(1L, 4L)), new HashSet<Object>(select("from Rec where name == ?", "x")));
        // unique: value only, so a moved record keeps its one entry and still refuses a second
        assertEquals(CommitResult.OK, insert("Uq", rec(1, "x")));
        Rec big = rec(1, "x");
        big.note = text(300);
        // The longer note moves the record to a new block. Its single unique entry must still
        // refuse another "x".
        assertEquals(CommitResult.OK, update("Uq", 1L, big));
        assertDuplicate("Uq", "x", rec(2, "x"));
        assertEquals(Arrays.asList(1L), select("from Uq where name == ?", "x"));
    }

    @Test
    public void compositeOrderWithDesc() {
        open();
        Random rnd = new Random(5);
        TreeMap<String, Pair> byKey = new TreeMap<String, Pair>();
        while (byKey.size() < 500) {
            Pair p = pair(rnd.nextInt(20), rnd.nextInt(1000) - 500);
            // a ascending, then b descending
            byKey.put(String.format("%03d/%04d", p.a, 500 - p.b), p);
        }
        assertEquals(CommitResult.OK, insert("Pair", byKey.values().toArray()));
        List<Object> want = new ArrayList<Object>(), five = new ArrayList<Object>();
        for (Pair p : byKey.values()) {
            want.add(p.v);
            if (p.a == 5) {
                five.add(p.v);
            }
        }
        assertEquals(want, select("from Pair"));
        // Filtering on the leading key part keeps the same order, so the a == 5 rows come back
        // with b descending.
        assertEquals(five, select("from Pair where a == ?", 5));
    }
}
