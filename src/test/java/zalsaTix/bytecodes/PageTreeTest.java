/*
 * Fills a text-keyed primary index with 5000 Items in shuffled order. It then checks that
 * SelectByKey finds every key and that whole and bounded scans, ascending and descending, give the
 * ids in key order. The same checks run again after the directory is closed and reopened, and
 * again after 500 more keys are appended in order to the reopened tree.
 */
package zalsaTix.bytecodes;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.LocalBox;

/**
 * The primary index tree under many inserts: every key is found and a scan gives key order, after
 * page splits and a reopen.
 */
public class PageTreeTest {

    public static class Item {
        public String id;
        public long n;
    }

    // Text keys take wide slots: this many split leaves and the root too (a third level).
    static final int N = 5000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static DB open(File dir) {
        DB db = new DB(1, dir.getPath());
        db.getConfig().ensureTable(Item.class, "Item", "id");
        return db;
    }

    static LocalBox box(DB db) {
        return (LocalBox) db.open().cube();
    }

    /**
     * Zero-padding to five digits makes text order match numeric order: 42 gives "k00042", which
     * sorts before "k00100", whereas "k42" would sort after "k100".
     */
    static String key(long n) {
        return String.format("k%05d", n);
    }

    static List<Long> shuffled(int n) {
        List<Long> ids = range(0, n, 1);
        // The fixed seed 7 gives the same insert order on every run, so a failure repeats.
        Collections.shuffle(ids, new Random(7));
        return ids;
    }

    /**
     * All ids go through one box and one commit.
     */
    static void insert(DB db, List<Long> ids) {
        LocalBox box = box(db);
        for (long id : ids) {
            Item item = new Item();
            item.id = key(id);
            item.n = id;
            box.Insert("Item", item, 0);
        }
        assertEquals(CommitResult.OK, box.commit());
        box.close();
    }

    /**
     * Collects n rather than the text id, so the result compares against plain numbers.
     */
    static List<Long> scan(LocalBox box, String ql, Object... args) {
        List<Long> ids = new ArrayList<Long>();
        for (Item item : box.select(Item.class, ql, args)) {
            ids.add(item.n);
        }
        return ids;
    }

    /** Every id in expected is found by key; scans, whole and bounded, give them in both orders. */
    static void assertTree(DB db, List<Long> expected) {
        LocalBox box = box(db);
        try {
            for (long id : expected) {
                assertEquals(id, box.SelectByKey(Item.class, "Item", false, key(id)).n);
            }
            assertEquals(expected, scan(box, "from Item"));
            List<Long> desc = scan(box, "from Item order by id desc");
            // Reversing the descending scan must reproduce the ascending list exactly.
            Collections.reverse(desc);
            assertEquals(expected, desc);
            // Bounds between and on stored keys, spanning many pages.
            List<Long> part = new ArrayList<Long>();
            for (long id : expected) {
                // With N = 5000 this keeps ids 2501 to 4000, which is 1500 ids. The >= and <= in
                // the query include both bound keys.
                if (id >= N / 2 + 1 && id <= N / 2 + 1500) {
                    part.add(id);
                }
            }
            String ql = "from Item where id >= ? & id <= ?";
            assertEquals(part, scan(box, ql, key(N / 2 + 1), key(N / 2 + 1500)));
            desc = scan(box, ql + " order by id desc", key(N / 2 + 1), key(N / 2 + 1500));
            Collections.reverse(desc);
            assertEquals(part, desc);
        } finally {
            box.close();
        }
    }

    static List<Long> range(long from, long to, long step) {
        List<Long> ids = new ArrayList<Long>();
        for (long i = from; i < to; i += step) {
            ids.add(i);
        }
        return ids;
    }

    @Test
    public void findsEveryKeyInOrderAfterSplitsAndReopen() {
        DB db = open(tmp.getRoot());
        insert(db, shuffled(N));
        assertTree(db, range(0, N, 1));
        db.close();

        // Reopening the same directory checks the tree as read back from disk. Ids 5000 to 5499
        // are then appended in ascending order.
        DB again = open(tmp.getRoot());
        assertTree(again, range(0, N, 1));
        insert(again, range(N, N + 500, 1));
        assertTree(again, range(0, N + 500, 1));
        again.close();
    }
}
