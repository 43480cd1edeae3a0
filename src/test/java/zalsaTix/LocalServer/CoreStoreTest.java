/*
 * Round-trips records through a file database. The test inserts two Items and a Kv map in one box
 * and commits. It reads them back in three object forms, then closes and reopens the directory and
 * reads again. open must run before every use of a directory, since it registers both tables on
 * the new DB.
 */
package zalsaTix.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The core job: a file database, two tables, insert, commit, select by key, reopen.
 */
public class CoreStoreTest {

    public static class Item {
        public long id;
        public String name;
        public BigDecimal price;
        public Date created;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static DB open(File dir) {
        DB db = new DB(1, dir.getPath());
        db.getConfig().ensureTable(Item.class, "Item", "id");
        HashMap<String, Object> proto = new HashMap<String, Object>();
        // The prototype's values give the column types: key is a String and count is a Long.
        proto.put("key", "");
        proto.put("count", 0L);
        db.getConfig().ensureTable("Kv", proto, "key");
        return db;
    }

    static Item item(long id, String name, String price, long time) {
        Item item = new Item();
        item.id = id;
        item.name = name;
        item.price = new BigDecimal(price);
        item.created = new Date(time);
        return item;
    }

    /**
     * Each read opens its own box and closes it in finally, so a failed assertion leaves no box
     * open.
     */
    static void assertItems(DB db) {
        LocalBox box = (LocalBox) db.open().cube();
        try {
            Item one = box.SelectByKey(Item.class, "Item", false, 1L);
            assertEquals(1L, one.id);
            assertEquals("apple", one.name);
            assertEquals(new BigDecimal("1.25"), one.price);
            assertEquals(new Date(1000L), one.created);
            Item two = box.SelectByKey(Item.class, "Item", false, 2L);
            assertEquals("pear", two.name);

            // The same row read as a map keyed by property name.
            HashMap<?, ?> map = box.SelectByKey(HashMap.class, "Item", false, 1L);
            assertEquals("apple", map.get("name"));
            assertEquals(new BigDecimal("1.25"), map.get("price"));
            Local local = box.SelectByKey(Local.class, "Item", false, 2L);
            assertEquals("pear", local.get("name"));
            try {
                // A Local selected from a box refuses changes, so put must throw.
                local.put("name", "other");
                fail("a Local read from a box is read-only");
            } catch (RuntimeException expected) {
            }

            HashMap<?, ?> kv = box.SelectByKey(HashMap.class, "Kv", false, "a");
            assertEquals(7L, kv.get("count"));
            // Key 3 was never inserted, so the select yields null rather than throwing.
            assertNull(box.SelectByKey(Item.class, "Item", false, 3L));
        } finally {
            box.close();
        }
    }

    @Test
    public void insertCommitSelectAndReopen() {
        File dir = tmp.getRoot();
        DB db = open(dir);
        AutoBox auto = db.open();
        Box box = auto.cube();
        LocalBox local = (LocalBox) box;
        local.Insert("Item", item(1, "apple", "1.25", 1000L), 0);
        local.Insert("Item", item(2, "pear", "2.50", 2000L), 0);
        HashMap<String, Object> kv = new HashMap<String, Object>();
        kv.put("key", "a");
        kv.put("count", 7L);
        local.Insert("Kv", kv, 0);
        // The three inserts commit together as one batch.
        assertEquals(CommitResult.OK, box.commit());
        box.close();

        assertItems(db);
        db.close();
        // After close, the file the test expects for address 1 holds data.
        assertTrue(new File(dir, "db1.ibx").length() > 0);

        // A fresh DB on the same directory must find both tables' rows from the file alone.
        DB again = open(dir);
        assertItems(again);
        again.close();
    }
}
