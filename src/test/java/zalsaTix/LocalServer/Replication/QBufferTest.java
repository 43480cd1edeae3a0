/*
 * Exercises QBuffer, a file-backed queue of socket-tagged byte items. The tests check that items
 * come out in enqueue order and survive close and reopen. They also check that repeated socket IDs
 * and empty items are refused, that socket tags are kept, and that freed space is reused so the
 * file stops growing. Helpers build random sockets, patterned byte items or real commit batches,
 * fill a queue, and drain it with checks.
 */
package zalsaTix.LocalServer.Replication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.LocalBox;
import zalsaTix.LocalServer.IO.BoxFileStreamConfig;

/**
 * Issue 7: QBuffer, a first-in first-out queue file of BoxData.
 */
public class QBufferTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    QBuffer open() {
        BoxFileStreamConfig config = new BoxFileStreamConfig();
        config.LocalRootPath = tmp.getRoot().getPath() + File.separator;
        // A named queue; file() below expects it to appear as queue.buf in the temp root.
        return new QBuffer(QBuffer.GetBufferName("queue"), config);
    }

    File file() {
        return new File(tmp.getRoot(), "queue.buf");
    }

    static Socket socket() {
        // Random ID, source 1, destination 2 (drain checks the 2), and no tag.
        return Socket.Create(UUID.randomUUID(), 1, 2, null);
    }

    static BoxData data(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // Byte i of a length-n item is i*7+n, e.g. data(3) is 3, 10, 17, so items of different
            // lengths already differ at byte 0.
            b[i] = (byte) (i * 7 + n);
        }
        return new BoxData(b);
    }

    /** The BoxData of real commits, as a recycler receives them. */
    List<BoxData> commits(int count) throws Exception {
        final List<BoxData> got = new ArrayList<BoxData>();
        // A separate database folder keeps its files apart from the queue file in the temp root.
        DB db = new DB(1, tmp.newFolder("db").getPath());
        HashMap<String, Object> proto = new HashMap<String, Object>();
        proto.put("key", 0L);
        proto.put("name", "");
        db.getConfig().ensureTable("Kv", proto, "key");
        db.setBoxRecycler(new IBoxRecycler() {
            @Override
            public void onReceived(Socket socket, BoxData outBox, boolean normal) {
                // Every committed box hands its batch here, so count commits give count BoxDatas
                // in commit order.
                got.add(outBox);
            }

            @Override
            public void close() {
            }
        });
        // One commit per key, so each batch carries a single insert.
        for (long i = 0; i < count; i++) {
            LocalBox box = (LocalBox) db.open().cube();
            HashMap<String, Object> kv = new HashMap<String, Object>();
            kv.put("key", i);
            kv.put("name", "n" + i);
            box.Insert("Kv", kv, 0);
            assertEquals(CommitResult.OK, box.commit());
            box.close();
        }
        db.close();
        return got;
    }

    /** Enqueues the datas under new sockets and returns the sockets. */
    static List<Socket> fill(QBuffer q, List<BoxData> datas) {
        List<Socket> sockets = new ArrayList<Socket>();
        for (BoxData d : datas) {
            Socket s = socket();
            sockets.add(s);
            q.enqueue(s, d);
        }
        return sockets;
    }

    /** Peeks (twice: peek keeps the head), checks and dequeues every item in order. */
    static void drain(QBuffer q, List<Socket> sockets, List<BoxData> datas) {
        for (int i = 0; i < datas.size(); i++) {
            QBuffer.Data head = q.peek();
            assertEquals(sockets.get(i).ID, head.Socket.ID);
            assertEquals(2L, head.Socket.DestAddress);
            assertArrayEquals(datas.get(i).toBytes(), head.Item);
            // A second peek must return the same head.
            assertEquals(sockets.get(i).ID, q.peek().Socket.ID);
            assertTrue(q.dequeue());
        }
        // Once the queue is empty, peek gives null and dequeue false.
        assertNull(q.peek());
        assertFalse(q.dequeue());
    }

    @Test
    public void enqueuePeekDequeueInOrder() throws Exception {
        List<BoxData> datas = commits(3);
        QBuffer q = open();
        // A new queue is empty before anything is enqueued.
        assertNull(q.peek());
        assertFalse(q.dequeue());
        List<Socket> sockets = fill(q, datas);
        drain(q, sockets, datas);
        q.close();
    }

    @Test
    public void itemsSurviveReopenInOrder() throws Exception {
        List<BoxData> datas = new ArrayList<BoxData>();
        for (int n = 1; n <= 5; n++) {
            // Lengths are 30, 60, 300000, 120 and 150; the third item takes far more space than
            // the others.
            datas.add(data(n == 3 ? 300000 : n * 30));
        }
        QBuffer q = open();
        List<Socket> sockets = fill(q, datas);
        // the first item leaves before the reopen: the reopened queue starts at the second
        assertTrue(q.dequeue());
        q.close();

        q = open();
        // The reopened queue must yield items 2 to 5 with their original sockets.
        drain(q, sockets.subList(1, 5), datas.subList(1, 5));
        // the drained queue found all its space free (close raises otherwise)
        q.close();
        q = open();
        // The queue stays empty across a further reopen.
        assertNull(q.peek());
        q.close();
    }

    @Test
    public void sameSocketIdAndEmptyItemRefused() {
        QBuffer q = open();
        Socket s = socket();
        assertTrue(q.enqueue(new QBuffer.Data(s, data(10).toBytes())));
        // Same socket as the previous item, so refused.
        assertFalse(q.enqueue(new QBuffer.Data(s, data(20).toBytes())));
        // An empty item is refused even with a fresh socket.
        assertFalse(q.enqueue(new QBuffer.Data(socket(), new byte[0])));
        q.close();

        // the last ID is read back from the file on reopen
        q = open();
        assertFalse(q.enqueue(new QBuffer.Data(s, data(20).toBytes())));
        // A new socket ID is still accepted after the reopen.
        assertTrue(q.enqueue(new QBuffer.Data(socket(), data(20).toBytes())));
        // The head is still the item written before the reopen.
        assertEquals(s.ID, q.peek().Socket.ID);
        assertTrue(q.dequeue());
        // Then comes the 20-byte item enqueued after the reopen.
        assertEquals(20, q.peek().Item.length);
        q.close();
    }

    @Test
    public void taggedSocketKeepsItsBytes() {
        QBuffer q = open();
        Socket tagged = Socket.Create(UUID.randomUUID(), 1, 2, new byte[]{1, 2, 3});
        assertTrue(q.enqueue(tagged, data(50)));
        assertTrue(q.enqueue(socket(), data(60)));
        QBuffer.Data head = q.peek();
        // The tag bytes come back unchanged with the head.
        assertArrayEquals(new byte[]{1, 2, 3}, head.Socket.Tag);
        assertArrayEquals(data(50).toBytes(), head.Item);
        assertTrue(q.dequeue());
        assertArrayEquals(data(60).toBytes(), q.peek().Item);
        assertTrue(q.dequeue());
        q.close();
    }

    @Test
    public void freedSpaceIsReusedAndDrainedCloseFindsAllFree() {
        QBuffer q = open();
        // keep a few items queued so freed blocks lie between used ones
        List<Socket> s = new ArrayList<Socket>();
        long grown = 0;
        for (int i = 0; i < 1000; i++) {
            if (i == 10) {
                // File size after 10 enqueues and 7 dequeues, once the three-item window is set.
                grown = file().length();
            }
            Socket id = socket();
            s.add(id);
            // Item lengths cycle through 100, 150, up to 400 bytes.
            assertTrue(q.enqueue(id, data(100 + i % 7 * 50)));
            // From the fourth item on, the oldest of four queued items is removed, so three stay
            // queued.
            if (i >= 3) {
                assertEquals(s.get(i - 3).ID, q.peek().Socket.ID);
                assertTrue(q.dequeue());
            }
        }
        // 1000 items of 150 to 450 bytes would take about 300 KB: the file kept its first size
        assertEquals(grown, file().length());
        // Empties the last three items before close.
        while (q.dequeue()) {
        }
        q.close();
    }
}
