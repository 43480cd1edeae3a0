/*
 * Keeps a first-in first-out queue of records, each a Socket plus a payload, in a file reached
 * through a SwapStore. Address 0 holds the BlockId of the head record. Each record stores its
 * serialized Socket, its payload and a trailing BlockId linking to the next record, with
 * BlockId.ZERO at the tail. Free space is tracked only in memory as an ascending list of
 * FreedBlock ranges, which the constructor rebuilds by walking the chain on disk.
 */
package zalsaTix.LocalServer.Replication;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.bytecodes.ArrayStream;
import zalsaTix.bytecodes.BlockId;
import zalsaTix.bytecodes.BufferFactory;
import zalsaTix.bytecodes.Detacher;
import zalsaTix.bytecodes.Diagnostics;
import zalsaTix.bytecodes.Errors;
import zalsaTix.bytecodes.FieldSizes;
import zalsaTix.bytecodes.ObjectList;
import zalsaTix.bytecodes.ObjectSerializer;
import zalsaTix.bytecodes.ReplicationBatch;
import zalsaTix.bytecodes.SocketSerializer;
import zalsaTix.bytecodes.SwapStore;
import zalsaTix.bytecodes.SwapUnit;

import java.io.Closeable;
import java.util.UUID;

// .buf file, First In First Out queue
public class QBuffer implements Closeable {
    /**
     * BlockId.ZERO in firstBlock means the queue is empty. In a BlockId, msb is the record's file
     * address and lsb its length.
     */
    private BlockId firstBlock;
    private BlockId lastBlock;
    /**
     * Holds the ID of the socket most recently enqueued, or of the tail after reopening; enqueue
     * rejects a socket with this same ID.
     */
    private UUID lastGuid;
    private ObjectList<FreedBlock> freedBlock;
    private ArrayStream cached;
    private SwapStore fLayer;
    private String name;

    /**
     * Makes the initial free range end exactly at Long.MAX_VALUE: BlockId.SIZE + (Long.MAX_VALUE -
     * BlockId.SIZE), with no overflow.
     */
    final static long MaxLength = Long.MAX_VALUE - BlockId.SIZE;

    public static class Data {
        final public Socket Socket;
        final public byte[] Item;

        public Data(Socket socket, byte[] item) {
            this.Socket = socket;
            this.Item = item;
        }

        public BoxData asBoxData() {
            return new BoxData(Item);
        }
    }

    public static String GetBufferName(String filename) {
        return filename + ".buf";
    }

    /**
     * A free byte range. EndingAddress is its last byte and SlideAddress the first byte after it:
     * Address 10 and Length 5 give 14 and 15.
     */
    static class FreedBlock {
        public long Address;
        public long Length;

        public static FreedBlock Create(long address, long length) {
            return new FreedBlock(address, length);
        }

        public FreedBlock(long address, long length) {
            this.Address = address;
            this.Length = length;
        }

        public long EndingAddress() {
            return Address + Length - 1;
        }

        public long SlideAddress() {
            return Address + Length;
        }
    }

    public QBuffer(String filename, DatabaseConfig config) {
        this.name = filename;
        // Sets ReadStreamCount on the passed config object itself before the store is created from
        // it.
        config.ReadStreamCount = 1;
        this.fLayer = SwapStore.create(config, name, null);
        this.firstBlock = BlockId.ZERO;
        this.lastBlock = BlockId.ZERO;
        this.lastGuid = null;
        this.freedBlock = new ObjectList<FreedBlock>();
        this.freedBlock.add(FreedBlock.Create(BlockId.SIZE, MaxLength));
        this.cached = BufferFactory.createMax(32);

        if (!fLayer.isEmpty()) {
            SwapUnit su = fLayer.firstUnit();
            cached.setPosition(0);
            cached.setLength(28);
            su.read(0, cached.toByteArray(), 0, BlockId.SIZE);

            // Walks the chain from the head pointer. Each block is removed from the free list, the
            // UUID at its start becomes lastGuid, and its trailing BlockId gives the next block; a
            // ZERO link ends the walk with lastBlock at the tail.
            this.firstBlock = this.cached.readBlockId();
            BlockId nextBlock = this.firstBlock;
            while (!nextBlock.isEmpty()) {
                this.lastBlock = nextBlock;
                // A BlockId argument resolves to Allocate(Object), which claims this exact block
                // instead of searching for space.
                Allocate(this.lastBlock);
                su.read(this.lastBlock.msb, cached.toByteArray(), 0, FieldSizes.UUID_SIZE);
                cached.setPosition(0);
                this.lastGuid = cached.readUuid();
                cached.setPosition(0);
                su.read((this.lastBlock.msb + this.lastBlock.lsb) - BlockId.SIZE, cached.toByteArray(), 0, BlockId.SIZE);
                nextBlock = this.cached.readBlockId();
            }
        }
    }

    /**
     * First-fit search: an exact-size range is removed, and a larger one gives up its front. With
     * a range at 100 of length 50, Allocate(30) returns block (100, 30) and leaves the range at
     * 130 with length 20.
     */
    private BlockId Allocate(int length) {
        for (int i = 0; i < this.freedBlock.size(); i++) {
            FreedBlock fb = this.freedBlock.get(i);
            if (fb.Length == length) {
                this.freedBlock.removeAt(i);
                return BlockId.create(fb.Address, (int) fb.Length);
            }
            if (fb.Length > length) {
                BlockId block = BlockId.create(fb.Address, length);
                fb.Address += length;
                fb.Length -= length;
                this.freedBlock.set(i, fb);
                return block;
            }
        }
        return Errors.raise();
    }

    /**
     * Carves a known block out of the range containing it. Range 100 length 50 and block 110
     * length 10 leave before (100, 10) and after from 120 with length 149 - 119 = 30. Zero-length
     * pieces are dropped.
     */
    private void Allocate(Object olBlock) {
        BlockId block = (BlockId) olBlock;
        for (int i = 0; i < this.freedBlock.size(); i++) {
            FreedBlock fb = freedBlock.get(i);
            if (block.msb >= fb.Address && block.lastId() <= fb.EndingAddress()) {
                FreedBlock before = FreedBlock.Create(fb.Address, block.msb - fb.Address);
                FreedBlock after = FreedBlock.Create(block.endId(), fb.EndingAddress() - block.lastId());
                if (before.Length < 0 || after.Length < 0) {
                    Errors.raise();
                }
                if (after.Length > 0) {
                    this.freedBlock.set(i, after);
                } else {
                    this.freedBlock.removeAt(i);
                }
                if (before.Length > 0) {
                    this.freedBlock.insert(i, before);
                }
                return;
            }
        }
        Diagnostics.sink.report(new Object[]{"AC"});
    }

    /**
     * Returns a block to the free list in one of three ways. It extends a range starting right
     * after the block, or extends a range ending right before it and merges that range with the
     * next if they now touch. Otherwise it is inserted before the first range above it.
     */
    private void DeAllocate(Object olBlock) {
        BlockId block = (BlockId) olBlock;
        for (int i = 0; i < this.freedBlock.size(); i++) {
            FreedBlock fb = this.freedBlock.get(i);
            if (block.endId() == fb.Address) {
                fb.Address = block.msb;
                fb.Length += block.lsb;
                freedBlock.set(i, fb);
                return;
            }
            if (fb.SlideAddress() == block.msb) {
                fb.Length += block.lsb;
                freedBlock.set(i, fb);
                FreedBlock next = this.freedBlock.get(i + 1);
                if (fb.SlideAddress() == next.Address) {
                    next.Address = fb.Address;
                    next.Length += fb.Length;
                    freedBlock.set(i + 1, next);
                    this.freedBlock.removeAt(i);
                }
                return;
            }
            if (block.endId() < fb.Address) {
                this.freedBlock.insert(i, FreedBlock.Create(block.msb, block.lsb));
                return;
            }
        }
        Diagnostics.sink.report(new Object[]{"DA"});
    }

    public String getName() {
        return name;
    }

    private final static ObjectSerializer<Socket> socketSer = SocketSerializer.INSTANCE;

    public synchronized boolean enqueue(Socket id, BoxData data) {
        return this.enqueue(new Data(id, data.toBytes()));
    }

    public synchronized boolean enqueue(Data data) {
        Socket id = data.Socket;
        byte[] buf = data.Item;
        if (buf == null) {
            return false;
        }
        // Consecutive enqueues with the same socket ID are dropped; lastGuid survives dequeue, so
        // this holds even after the queue empties.
        if (id.ID.equals(this.lastGuid)) {
            return false;
        }
        if (buf.length < 1) {
            return false;
        }

        this.lastGuid = id.ID;

        // Size covers the socket header, the tag bytes, the payload and the trailing link: a
        // 100-byte payload with no tag takes HEADER_SIZE + 100 + BlockId.SIZE.
        int lsb = SocketSerializer.HEADER_SIZE + (id.Tag == null ? 0 : id.Tag.length) + buf.length + BlockId.SIZE;
        BlockId block = Allocate(lsb);
        if (block.lsb != lsb) {
            Errors.raise();
        }
        ReplicationBatch rb = new ReplicationBatch(Socket.Empty());

        // cached holds the new BlockId followed by the record. That leading BlockId becomes the
        // old tail's link and, for a first record, the head pointer; the record itself is taken
        // from offset BlockId.SIZE.
        cached.setPosition(0);
        cached.writeBlockId(block);
        QBuffer.socketSer.write(cached, id);
        cached.writeBytes(buf);
        cached.writeBlockId(BlockId.ZERO);

        if (!this.lastBlock.isEmpty()) {// link last -> this
            rb.addBytes((this.lastBlock.msb + this.lastBlock.lsb) - BlockId.SIZE, BlockId.SIZE, cached.toByteArray(), 0);
        }
        this.lastBlock = block;
        rb.addBytes(this.lastBlock.msb, this.lastBlock.lsb, cached.toByteArray(), BlockId.SIZE);
        if (this.firstBlock.isEmpty()) {
            this.firstBlock = this.lastBlock;
            rb.addBytes(0, BlockId.SIZE, cached.toByteArray(), 0);// write First
        }
        this.fLayer.swapIn(rb);
        return true;
    }

    /**
     * Returns the head record without removing it, or null when the queue is empty.
     */
    public synchronized Data peek() {
        if (this.firstBlock.isEmpty()) {
            return null;
        }
        this.cached.setPosition(0);
        cached.setLength(this.firstBlock.lsb);
        SwapUnit su = this.fLayer.firstUnit();
        su.read(this.firstBlock.msb, cached.toByteArray(), 0, this.firstBlock.lsb);
        Socket id = QBuffer.socketSer.read(cached);
        // The payload length is the block length minus the socket and the link, as set in enqueue.
        byte[] buf = new byte[this.firstBlock.lsb - BlockId.SIZE - cached.position()];
        cached.readBytes(buf, 0, buf.length);
        return new Data(id, buf);
    }

    public synchronized boolean dequeue() {
        if (this.firstBlock.isEmpty()) {
            return false;
        }
        // Freeing only edits the in-memory list, so the block's link can still be read from the
        // file below.
        DeAllocate(this.firstBlock);

        long nextAddress = (this.firstBlock.msb + this.firstBlock.lsb) - BlockId.SIZE;
        cached.setPosition(0);
        SwapUnit su = this.fLayer.firstUnit();
        su.read(nextAddress, cached.toByteArray(), 0, BlockId.SIZE);
        this.firstBlock = this.cached.readBlockId();
        // A ZERO link means the removed record was the tail, so the queue is now empty.
        if (this.firstBlock.isEmpty()) {
            this.lastBlock = BlockId.ZERO;
        }
        ReplicationBatch rb = new ReplicationBatch(Socket.Empty());
        rb.addBytes(0, BlockId.SIZE, this.cached.toByteArray(), 0);// write First
        this.fLayer.swapIn(rb);
        return true;
    }

    @Override
    public synchronized void close() {
        // A null cached marks the queue as closed, so a second close does nothing.
        if (this.cached != null) {
            // an empty queue must have all space freed
            if (this.firstBlock.isEmpty()
                    && (this.freedBlock.size() != 1
                    || this.freedBlock.get(0).Length != QBuffer.MaxLength
                    || this.freedBlock.get(0).Address != BlockId.SIZE)) {
                Errors.raise();
            }
            this.fLayer = Detacher.detach(this.fLayer);
            this.cached = null;
        }
    }
}
