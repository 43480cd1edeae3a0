/*
 * Checks the value helpers around DB against a temporary database. DB.from writes a bean, map or
 * Local into a MemoryStream, and DB.to reads it back as any of the three. DB.toString prints
 * beans, arrays, maps and cycles, DB.toList gathers a select, and DB.lock runs a function under a
 * monitor. Local is exercised as a map with typed getters, a read-only switch, value equality
 * across separate reads of one record, selects into other shapes and a writable clone. Tests that
 * touch storage build the database through open and db, which declare the Item table before any
 * box opens.
 */
package zalsaTix.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Issue 8: DB.from/to, DB.toString, DB.toList, DB.lock, Local and LLocal.
 */
public class ValueHelpersTest {

    /**
     * Record type for the Item table; the round trips and selects read and write its public fields
     * by name.
     */
    public static class Item {
        public long id;
        public String name;
        public BigDecimal price;
    }

    /**
     * A fresh directory per test, so every database starts empty.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Price is parsed from text so its scale is kept: "2.50" stays scale 2 and still equals new
     * BigDecimal("2.50") after a read.
     */
    static Item item(long id, String name, String price) {
        Item item = new Item();
        item.id = id;
        item.name = name;
        item.price = new BigDecimal(price);
        return item;
    }

    /**
     * Declares Item keyed on id, which must happen before a box inserts or selects on it.
     * Reopening the same directory reads back what was committed earlier.
     */
    DB open() {
        DB db = new DB(1, tmp.getRoot().getPath());
        db.getConfig().ensureTable(Item.class, "Item", "id");
        return db;
    }

    /** A database with two Items committed; the caller closes it. */
    DB db() {
        // Both inserts stay pending until commit returns OK. The box is closed before the database
        // is returned, so callers open their own box.
        DB db = open();
        LocalBox box = (LocalBox) db.open().cube();
        box.Insert("Item", item(1, "apple", "1.25"), 0);
        box.Insert("Item", item(2, "pear", "2.50"), 0);
        assertEquals(CommitResult.OK, box.commit());
        box.close();
        return db;
    }

    @Test
    public void fromAndToAcrossBeanMapAndLocal() {
        // One stream feeds two reads, as Item and then as HashMap, and the test requires both to
        // see the same fields.
        MemoryStream ms = DB.from(item(5, "fig", "3.10"));
        Item back = DB.to(Item.class, ms);
        assertEquals(5L, back.id);
        assertEquals("fig", back.name);
        assertEquals(new BigDecimal("3.10"), back.price);
        // As a map, the long id comes back as the Long 5L.
        HashMap<?, ?> map = DB.to(HashMap.class, ms);
        assertEquals("fig", map.get("name"));
        assertEquals(5L, map.get("id"));

        // A Local is written like a map, and the Item read back takes its fields by key name.
        Local local = new Local();
        local.put("id", 6L);
        local.put("name", "kiwi");
        local.put("price", new BigDecimal("0.5"));
        Item fromLocal = DB.to(Item.class, DB.from(local));
        assertEquals(6L, fromLocal.id);
        assertEquals("kiwi", fromLocal.name);
        // A plain HashMap goes in and a Local comes out. Both sides are copied into HashMaps so
        // that only the entries are compared, not the class.
        Local fromMap = DB.to(Local.class, DB.from(new HashMap<String, Object>(local)));
        assertEquals(new HashMap<String, Object>(local), new HashMap<String, Object>(fromMap));
    }

    @Test
    public void fromNullIsNullAndToOfEmptyStreamIsNewInstance() {
        // DB.from(null) gives null, while DB.to on an empty stream gives a new instance with
        // default fields: id 0, name null, or an empty map.
        assertNull(DB.from(null));
        Item empty = DB.to(Item.class, new MemoryStream());
        assertEquals(0L, empty.id);
        assertNull(empty.name);
        assertTrue(DB.to(HashMap.class, new MemoryStream()).isEmpty());
    }

    @Test
    public void toStringReadsBeansMapsArraysAndNulls() {
        // Null prints as the word null, and arrays print bracketed with ", " between items;
        // strings are quoted while a null element is not.
        assertEquals("null", DB.toString(null));
        assertEquals("[1, 2]", DB.toString(new int[] { 1, 2 }));
        assertEquals("[\"a\", null]", DB.toString(new String[] { "a", null }));
        // Beans and maps are only checked for containment, since the test fixes no field or entry
        // order.
        String bean = DB.toString(item(1, "apple", "1.25"));
        assertTrue(bean, bean.contains("name") && bean.contains("apple") && bean.contains("1.25"));
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("k", new Object[] { 7, null, "x" });
        String text = DB.toString(map);
        assertTrue(text, text.contains("k") && text.contains("7") && text.contains("null") && text.contains("x"));
        // A map holding itself still prints.
        map.put("self", map);
        // A map that holds itself must not recurse without end; the output only has to contain the
        // key.
        assertTrue(DB.toString(map).contains("self"));
    }

    /** A map whose own toString hides its entries. */
    static class Opaque extends HashMap<String, Object> {
        @Override
        public String toString() {
            return "opaque";
        }
    }

    @Test
    public void localPrintsItsFieldsThroughFormat() {
        Local local = new Local();
        local.put("name", "pear");
        local.put("n", 3);
        String text = local.toString();
        assertTrue(text, text.contains("name") && text.contains("pear") && text.contains("3"));
        // Local prints nested maps through the shared formatter, by their entries. Opaque's own
        // toString would print only "opaque", yet "deep" must appear.
        Opaque inner = new Opaque();
        inner.put("deep", "value");
        local.put("inner", inner);
        assertTrue(local.toString().contains("deep"));
    }

    @Test
    public void toListOfSelect() {
        DB db = db();
        try {
            Box box = db.open().cube();
            ArrayList<Item> list = DB.toList(box.select(Item.class, "from Item"));
            // toList keeps key order: apple (id 1) comes before pear (id 2).
            assertEquals(2, list.size());
            assertEquals("apple", list.get(0).name);
            assertEquals("pear", list.get(1).name);
            box.close();
        } finally {
            // The finally closes the database even when an assertion fails.
            db.close();
        }
    }

    @Test
    public void lockRunsUnderTheMonitorAndReturnsTheResult() {
        // Inside the function, holdsLock proves the monitor of obj is held. After lock returns, it
        // proves the monitor was released, and the function's result is returned unchanged.
        final Object obj = new Object();
        Object result = DB.lock(new IFunction() {
            @Override
            public Object execute(int argCount, Object[] args) {
                return Thread.holdsLock(obj) ? "held" : "free";
            }
        }, obj);
        assertEquals("held", result);
        assertFalse(Thread.holdsLock(obj));
    }

    @Test
    public void nullCallersShareOneMonitor() throws Exception {
        // Two threads pass null as the lock object, and the test shows they contend for one shared
        // monitor. inside signals that the first thread is running under it, and release lets that
        // thread finish.
        final CountDownLatch inside = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        Thread holder = new Thread() {
            @Override
            public void run() {
                DB.lock(new IFunction() {
                    @Override
                    public Object execute(int argCount, Object[] args) {
                        inside.countDown();
                        try {
                            release.await();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        return null;
                    }
                }, null);
            }
        };
        holder.start();
        // Waiting on inside makes sure the holder owns the monitor before the second thread
        // starts; the 5 second limit keeps the test from hanging.
        assertTrue(inside.await(5, TimeUnit.SECONDS));
        final Object[] seen = new Object[1];
        Thread second = new Thread() {
            @Override
            public void run() {
                seen[0] = DB.lock(new IFunction() {
                    @Override
                    public Object execute(int argCount, Object[] args) {
                        return "second";
                    }
                }, null);
            }
        };
        second.start();
        // The second caller waits while the first holds the shared monitor.
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds until the second thread blocks. BLOCKED is the state of a
        // thread waiting to enter a monitor.
        while (second.isAlive() && second.getState() != Thread.State.BLOCKED && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        assertEquals(Thread.State.BLOCKED, second.getState());
        // Still null: the second function has not run while the first holds the monitor.
        assertNull(seen[0]);
        // Releasing the holder lets it leave the monitor, so the second thread enters and stores
        // "second". The joins wait for both threads before the check.
        release.countDown();
        second.join(5000);
        holder.join(5000);
        assertEquals("second", seen[0]);
    }

    @Test
    public void typedGetters() {
        // Each typed getter casts the stored value (i to Integer, l to Long, str to String, dec to
        // BigDecimal), and a missing key gives null.
        Local local = new Local();
        local.put("i", 1);
        local.put("l", 2L);
        local.put("s", "three");
        local.put("d", new BigDecimal("4.5"));
        assertEquals(Integer.valueOf(1), local.i("i"));
        assertEquals(Long.valueOf(2), local.l("l"));
        assertEquals("three", local.str("s"));
        assertEquals(new BigDecimal("4.5"), local.dec("d"));
        assertNull(local.l("missing"));
        // There is no widening: an Integer read with l throws ClassCastException.
        try {
            local.l("i");
            fail("an Integer is not a Long");
        } catch (ClassCastException expected) {
        }
    }

    @Test
    public void readonlyRefusesEveryChange() {
        Local local = new Local();
        local.put("a", 1);
        // After Readonly, put, remove and putAll each throw a RuntimeException. The final check
        // shows that none of them changed the entries.
        local.Readonly();
        try {
            local.put("a", 2);
            fail("put");
        } catch (RuntimeException expected) {
        }
        try {
            local.remove("a");
            fail("remove");
        } catch (RuntimeException expected) {
        }
        try {
            local.putAll(Collections.<String, Object>singletonMap("b", 3));
            fail("putAll");
        } catch (RuntimeException expected) {
        }
        assertEquals(Collections.<String, Object>singletonMap("a", 1), new HashMap<String, Object>(local));
    }

    @Test
    public void selectedLocalIsReadonlyEqualAndSelectsAndClones() {
        // The first database is closed before the second read, so that read comes from storage.
        DB first = db();
        LocalBox box = (LocalBox) first.open().cube();
        Local one = box.SelectByKey(Local.class, "Item", false, 2L);
        Local other = box.SelectByKey(Local.class, "Item", false, 1L);
        box.close();
        first.close();
        // Read again from a reopened database: another instance of the same record.
        DB db = open();
        try {
            box = (LocalBox) db.open().cube();
            Local two = box.SelectByKey(Local.class, "Item", false, 2L);
            box.close();
            // Separate reads give distinct instances that are equal and share a hash code, so
            // Local equality goes by content. Apple (id 1) is not equal to pear.
            assertNotSame(one, two);
            assertEquals(one, two);
            assertEquals(one.hashCode(), two.hashCode());
            assertFalse(one.equals(other));
            // A Local from a select is read-only, just as after Readonly.
            try {
                one.put("name", "x");
                fail("a selected Local is read-only");
            } catch (RuntimeException expected) {
            }
            // select() with no type returns the fields as a map. select(Item.class) converts them
            // into a bean and keeps the price scale "2.50".
            assertEquals("pear", one.select().get("name"));
            assertEquals(new BigDecimal("2.50"), one.select(Item.class).price);

            // clone gives a writable copy. Changing it leaves the original as "pear", and the
            // other fields, such as id 2, are carried over.
            Local copy = (Local) one.clone();
            copy.put("name", "plum");
            assertEquals("plum", copy.str("name"));
            assertEquals("pear", one.str("name"));
            assertEquals(Long.valueOf(2), copy.l("id"));
        } finally {
            db.close();
        }
    }
}
