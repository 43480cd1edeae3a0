/*
 * Tests the ways a DB can be backed: a data file chosen by address and folder, a memory buffer,
 * cache only, or a file opened read-only, along with the journal file kept beside the data file.
 * The helpers define the Item table, insert one record in its own committed box, and read a name
 * back by key. persists chains them to show that a record written through one DB survives its
 * close and is read through a second DB on the same file. StopPoint hooks the box recycler to
 * snapshot both files partway through a commit, so the journal replay case can be rebuilt on disk.
 */
package zalsaTix.LocalServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsaTix.LocalServer.E.BoxDBVersionException;
import zalsaTix.LocalServer.Replication.HeaderInfo;
import zalsaTix.LocalServer.Replication.IBStreamReader;
import zalsaTix.LocalServer.Replication.IBoxRecycler2;
import zalsaTix.LocalServer.Replication.Socket;

/**
 * Issue 5: storage modes and file access, each through a DB constructor or a DatabaseConfig member.
 */
public class StorageModesTest {

    public static class Item {
        public long id;
        public String name;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every DB handle needs the Item table, keyed by id, before its first box, including the
     * second handle that reopens an existing file.
     */
    static DB define(DB db) {
        db.getConfig().ensureTable(Item.class, "Item", "id");
        return db;
    }

    /**
     * Each call is its own transaction: open a box, insert, commit, then close in finally so a
     * failed assertion still releases the box. The returned DirectRef gives the record's address
     * and length, which the file reader test compares with raw file bytes.
     */
    static DirectRef insert(DB db, long id, String name) {
        Box box = db.open().cube();
        try {
            Item it = new Item();
            it.id = id;
            it.name = name;
            DirectRef ref = ((LocalBox) box).Insert("Item", it, 0);
            assertEquals(CommitResult.OK, box.commit());
            return ref;
        } finally {
            box.close();
        }
    }

    /**
     * Returns null when no record has the key, so tests can assert absence as well as content.
     */
    static String name(DB db, long id) {
        Box box = db.open().cube();
        try {
            Item it = ((LocalBox) box).SelectByKey(Item.class, "Item", false, id);
            return it == null ? null : it.name;
        } finally {
            box.close();
        }
    }

    /** Inserts into first, closes it, and reads the record back through second. */
    static void persists(DB first, DB second, File file) {
        insert(first, 1, "one");
        first.close();
        assertTrue(file.length() > 0);
        assertEquals("one", name(second, 1));
        second.close();
    }

    @Test
    public void fileDatabaseByAddressPathAndRoot() throws Exception {
        File a = tmp.newFolder("a"), b = tmp.newFolder("b"), c = tmp.newFolder("c");
        // The tests expect address 2 with a folder to write db2.ibx, a folder alone to write
        // db1.ibx, and an address alone to resolve against DB.root.
        persists(define(new DB(2, a.getPath())), define(new DB(2, a.getPath())), new File(a, "db2.ibx"));
        persists(define(new DB(b.getPath())), define(new DB(b.getPath())), new File(b, "db1.ibx"));
        // The root is shared by every DB built without a folder, so the value returned here is put
        // back in finally for later tests.
        String old = DB.root(null);
        try {
            DB.root(c.getPath());
            persists(define(new DB(3)), define(new DB(3)), new File(c, "db3.ibx"));
        } finally {
            DB.root(old);
        }
    }

    @Test
    public void fileGrowsInFileIncSizeSteps() throws Exception {
        File a = tmp.newFolder("a"), b = tmp.newFolder("b");
        DB one = define(new DB(1, a.getPath()));
        DB two = define(new DB(1, b.getPath()));
        // Both files hold the same content and differ only in step size, so after one insert their
        // lengths differ by exactly 128 KiB minus 64 KiB. That shows the file is grown in whole
        // steps.
        one.getConfig().DBConfig.FileIncSize = 64 * 1024;
        two.getConfig().DBConfig.FileIncSize = 128 * 1024;
        insert(one, 1, "x");
        insert(two, 1, "x");
        File fa = new File(a, "db1.ibx"), fb = new File(b, "db1.ibx");
        long la = fa.length();
        assertTrue(la > 64 * 1024);
        assertEquals(64 * 1024, fb.length() - la);
        // A small record fits in space already reserved, so the length stays la; the 40K-char
        // string cannot fit and forces at least one more 64 KiB step.
        insert(one, 2, "small");
        assertEquals(la, fa.length());
        char[] big = new char[40 * 1024];
        Arrays.fill(big, 'z');
        insert(one, 3, new String(big));
        assertTrue(fa.length() - la >= 64 * 1024);
        one.close();
        two.close();
    }

    /** Copies the data file and the journal when the journal is written, before the data file. */
    static final class StopPoint extends IBoxRecycler2 {
        final File dir;
        boolean armed;
        byte[] data, journal;

        StopPoint(File dir) {
            this.dir = dir;
        }

        @Override
        public void onReceiving(Socket socket) {
            // Only the first callback after arming takes a snapshot, because armed is cleared
            // here; the test arms it just before the insert whose commit should be captured.
            if (armed) {
                try {
                    data = Files.readAllBytes(new File(dir, "db1.ibx").toPath());
                    journal = Files.readAllBytes(new File(dir, "db1.ibx.swp").toPath());
                } catch (Exception e) {
                    // The override cannot throw checked exceptions, so I/O failures are rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
                armed = false;
            }
        }

        @Override
        public void close() {
        }
    }

    /**
     * Reads the first four bytes as a big-endian int; the tests treat zero as an empty journal.
     */
    static int head(File f) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(f.toPath())).getInt();
    }

    @Test
    public void journalLeftByStoppedProcessIsReplayed() throws Exception {
        File dir = tmp.getRoot();
        File data = new File(dir, "db1.ibx"), swp = new File(dir, "db1.ibx.swp");
        DB db = define(new DB(1, dir.getPath()));
        StopPoint stop = new StopPoint(dir);
        db.setBoxRecycler(stop);
        insert(db, 1, "before");
        stop.armed = true;
        insert(db, 2, "lost");
        db.close();
        // The captured journal has a nonzero head, while a clean close leaves the head at zero.
        assertTrue(ByteBuffer.wrap(stop.journal).getInt() != 0);
        assertEquals(0, head(swp));

        // the state a process leaves when it stops between the journal and the data file
        Files.write(data.toPath(), stop.data);
        Files.write(swp.toPath(), stop.journal);
        // A copy of the data file with no journal beside it, opened through DB(File), has "before"
        // but not record 2. So at the captured point record 2 lived only in the journal.
        File copy = tmp.newFile("copy.ibx");
        Files.copy(data.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        DB plain = new DB(copy);
        assertEquals("before", name(plain, 1));
        assertNull(name(plain, 2));
        plain.close();

        // Reopening the folder replays the journal, so "lost" is present. A further commit and
        // close leave the head zero again, and a third open still sees both records.
        DB again = define(new DB(1, dir.getPath()));
        assertEquals("lost", name(again, 2));
        insert(again, 3, "after");
        again.close();
        assertEquals(0, head(swp));
        DB third = define(new DB(1, dir.getPath()));
        assertEquals("lost", name(third, 2));
        assertEquals("after", name(third, 3));
        third.close();
    }

    @Test
    public void tornJournalIsDropped() throws Exception {
        File dir = tmp.getRoot();
        DB db = define(new DB(1, dir.getPath()));
        insert(db, 1, "one");
        db.close();
        // Puts a nonzero head of 1 << 20 into the journal without matching content. The reopened
        // DB still returns record 1 and zeroes the head, so the journal was dropped rather than
        // applied.
        RandomAccessFile raf = new RandomAccessFile(new File(dir, "db1.ibx.swp"), "rw");
        raf.writeInt(1 << 20);
        raf.close();
        DB again = define(new DB(1, dir.getPath()));
        assertEquals("one", name(again, 1));
        again.close();
        assertEquals(0, head(new File(dir, "db1.ibx.swp")));
    }

    @Test
    public void swapFileBufferZeroWritesDataFileDirectly() throws Exception {
        File dir = tmp.getRoot();
        DB db = define(new DB(1, dir.getPath()));
        // Both handles must set SwapFileBuffer to 0 before first use; with that setting no .swp
        // file is ever created.
        db.getConfig().DBConfig.SwapFileBuffer = 0;
        DB again = define(new DB(1, dir.getPath()));
        again.getConfig().DBConfig.SwapFileBuffer = 0;
        persists(db, again, new File(dir, "db1.ibx"));
        assertFalse(new File(dir, "db1.ibx.swp").exists());
    }

    @Test
    public void minConfigOpensAndWorks() throws Exception {
        File dir = tmp.getRoot();
        DB db = define(new DB(1, dir.getPath()));
        // minConfig returns the config it applied. The 80K-char record is larger than its 64 KiB
        // SwapFileBuffer and must still round-trip through a later reopen.
        assertEquals(64 * 1024, db.minConfig().SwapFileBuffer);
        char[] big = new char[80 * 1024];
        Arrays.fill(big, 'm');
        insert(db, 2, new String(big));
        DB again = define(new DB(1, dir.getPath()));
        again.minConfig();
        persists(db, again, new File(dir, "db1.ibx"));
        DB third = define(new DB(1, dir.getPath()));
        third.minConfig();
        assertEquals(new String(big), name(third, 2));
        third.close();
    }

    @Test
    public void memoryDatabaseRoundTripsThroughGetBuffer() throws Exception {
        // An empty byte array gives an empty database. GetBuffer returns the image, and after
        // close it still returns the same bytes.
        DB empty = define(new DB(new byte[0]));
        assertNull(name(empty, 1));
        insert(empty, 1, "mem");
        byte[] bytes = empty.GetBuffer();
        empty.close();
        assertArrayEquals(bytes, empty.GetBuffer());

        DB again = define(new DB(new ByteArrayInputStream(bytes)));
        assertEquals("mem", name(again, 1));
        insert(again, 2, "more");
        // third is built from again's buffer while again is still open, so the buffer already
        // holds both committed records.
        DB third = define(new DB(again.GetBuffer()));
        assertEquals("mem", name(third, 1));
        assertEquals("more", name(third, 2));
        again.close();
        third.close();

        // File-backed and cache-only databases have no buffer to return.
        assertNull(new DB(1, tmp.getRoot().getPath()).GetBuffer());
        assertNull(new DB(DB.CacheOnlyArg).GetBuffer());
    }

    @Test
    public void cacheOnlyWritesNothingToDisk() throws Exception {
        File root = tmp.newFolder("root");
        String old = DB.root(null);
        try {
            DB.root(root.getPath());
            DB db = define(new DB(DB.CacheOnlyArg));
            insert(db, 1, "cached");
            assertEquals("cached", name(db, 1));
            db.close();
        } finally {
            DB.root(old);
        }
        // Checks both the root folder and the working directory, so neither place received a data
        // file.
        assertEquals(0, root.list().length);
        assertFalse(new File("db1.ibx").exists());
    }

    @Test
    public void readOnlyFileNeverChanges() throws Exception {
        File dir = tmp.getRoot();
        File file = new File(dir, "db1.ibx");
        DB db = define(new DB(1, dir.getPath()));
        insert(db, 1, "kept");
        db.close();
        byte[] before = Files.readAllBytes(file.toPath());
        long modified = file.lastModified();

        // A DB over a File accepts writes, but they stay in memory. After close the record is
        // gone, and the file's bytes and modification time are unchanged.
        DB ro = new DB(file);
        assertEquals("kept", name(ro, 1));
        insert(ro, 2, "memory only");
        assertEquals("memory only", name(ro, 2));
        ro.close();
        // The handle can still be read after close, and the memory-only record no longer shows.
        assertNull(name(ro, 2));
        ro.close();

        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
        assertEquals(modified, file.lastModified());
    }

    @Test
    public void isSupportedForFileMemoryAndCacheOnly() throws Exception {
        assertTrue(new DB(1, tmp.getRoot().getPath()).getConfig().DBConfig.IsSupported("rw.test"));
        assertTrue(new DB(new byte[0]).getConfig().DBConfig.IsSupported("rw.test"));
        assertTrue(new DB(DB.CacheOnlyArg).getConfig().DBConfig.IsSupported(null));
    }

    @Test
    public void fileReaderReadsBytesRecordsAndHeader() throws Exception {
        File dir = tmp.getRoot();
        DB db = define(new DB(1, dir.getPath()));
        AutoBox auto = db.open();
        DirectRef ref = insert(db, 1, "apple");
        IBStreamReader reader = auto.getDatabase().createFileReader();
        try {
            byte[] file = Files.readAllBytes(new File(dir, "db1.ibx").toPath());
            assertEquals(file.length, reader.length());
            byte[] buf = new byte[40];
            // read returns the count of bytes copied; the 40 bytes at offset 600 must equal the
            // file's own bytes there.
            assertEquals(40, reader.read(600, buf, 0, 40));
            assertArrayEquals(Arrays.copyOfRange(file, 600, 640), buf);

            BEntity en = reader.read(ref);
            // The entity's Value is exactly the file span at ref.address of ref.length bytes, and
            // it still decodes to the inserted Item.
            assertArrayEquals(Arrays.copyOfRange(file, (int) ref.address, (int) ref.address + ref.length), en.Value);
            assertEquals("apple", en.select(Item.class).name);

            HeaderInfo h = reader.readHeaderInfo();
            // The header buffer is the file range from HeaderInfo.Start for HeaderInfo.MaxLength
            // bytes.
            assertArrayEquals(Arrays.copyOfRange(file, HeaderInfo.Start, HeaderInfo.Start + HeaderInfo.MaxLength), h.Buffer);
        } finally {
            reader.close();
            db.close();
        }
    }

    @Test
    public void otherVersionInHeaderFailsToOpen() throws Exception {
        File dir = tmp.getRoot();
        DB db = define(new DB(1, dir.getPath()));
        insert(db, 1, "v");
        db.close();
        RandomAccessFile raf = new RandomAccessFile(new File(dir, "db1.ibx"), "rw");
        // Adds one to the int stored at this header offset so the stored value no longer matches.
        // Opening the file must then throw BoxDBVersionException rather than succeed.
        raf.seek(514);
        int v = raf.readInt();
        raf.seek(514);
        raf.writeInt(v + 1);
        raf.close();
        try {
            define(new DB(1, dir.getPath())).open();
            fail("another version must not open");
        } catch (BoxDBVersionException expected) {
        }
    }
}
