/*
 * Keeps the database's persistent counters in two records at fixed ids: a header record with the
 * version and three block ids, and a counter record of 1026 longs. create lays out fresh records
 * and load reads existing ones; one of them must run before any counter call, because both set the
 * in-memory counters array. Counter updates change that array in place and record their slot in a
 * synchronized dirty set. flush drains the set and writes only the changed slots back as a patch,
 * except right after create, when the full record was just written.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.E.BoxDBVersionException;
import zalsaTix.zalsaTixVersion;

import zalsaTix.bytecodes.CacheManager.Session;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class SequenceCounters {

    public static final int INDEX_ZERO = 0;
    /**
     * Highest index accepted by addCounter, inclusive, so indexes 0 to 1024 are valid.
     */
    public static final int MAX_INDEX = 1024;

    public static class HeaderBlock implements PageLoader {

        static final int BLOCK_SIZE = 512;
        /**
         * The version int follows a 2-byte marker and the 512-byte info block, so it starts at
         * byte 514.
         */
        public static final int VERSION_POS = BLOCK_SIZE + 2;
        /**
         * Position expected after writing the marker, info, version and three ids: 514 + 4 = 518,
         * which leaves 36 bytes for the ids.
         */
        public static final int END_POS = 554;
        private String info;
        public BlockId rootKey, freeKey, indexKey;

        public HeaderBlock(String info) {
            if (info == null) {
                info = "";
            }
            // The given info text is embedded after a fixed HTML prefix; a null info becomes
            // empty.
            this.info = "<html><head><title>zalsaTix for java</title></head>"
                    + "<body><!--" + info + " 'YCL' ";
        }

        public static class HeaderLoader implements PageFactory {

            @Override
            public PageLoader create(CacheEntry entry) {
                ArrayStream buffer = entry.getBuffer();
                // Only the version and the ids are read back; the returned block carries the
                // prefix with empty info.
                buffer.seek(VERSION_POS);
                int ver = buffer.readInt();
                // A version that differs from the running library's Version() stops loading with a
                // BoxDBVersionException that names both values.
                if (zalsaTixVersion.Version() != ver) {

                    String msg = "DBFileIs " + ver;
                    msg += " AssemblyIs " + zalsaTixVersion.Version();
                    throw new BoxDBVersionException(msg);
                }
                HeaderBlock value = new HeaderBlock(null);
                // Ids are read in the order root, index, free, which is the order load writes
                // them; changing one order requires changing the other.
                value.rootKey = buffer.readId();
                value.indexKey = buffer.readId();
                value.freeKey = buffer.readId();
                return value;
            }
        }

        @Override
        public PageWriter load(CacheEntry buffer, BinaryBuffer a) {
            a.seek(0);
            a.writeShort((short) -257);
            ByteBuffer b = ByteBuffer.allocate(BLOCK_SIZE);
            // asCharBuffer writes each char as 2 bytes, so the whole wrapped text must fit in 256
            // chars or put throws BufferOverflowException; unused bytes stay zero.
            b.asCharBuffer().put(this.info);
            a.writeBytes(b.array());
            a.writeInt(zalsaTixVersion.Version());
            a.writeId(rootKey);
            a.writeId(indexKey);
            a.writeId(freeKey);
            if (a.position() != END_POS) {
                Errors.fail();
            }

            return PageStore.decode(buffer, a);
        }
    }

    public static class CounterBlock implements PageLoader {

        /**
         * Slot 0 serves keyFor, and slots 1 to 1025 serve counter indexes 0 to 1024 through index
         * + 1.
         */
        public static final int SLOT_COUNT = MAX_INDEX + 2;
        public AtomicLong[] slots = new AtomicLong[SLOT_COUNT];
        /**
         * 8 bytes per slot: 1026 * 8 = 8208 bytes.
         */
        public static final int END_POS = SLOT_COUNT * 8;

        public static class CounterLoader implements PageFactory {

            @Override
            public PageLoader create(CacheEntry entry) {
                CounterBlock value = new CounterBlock();
                ArrayStream buffer = entry.getBuffer();
                for (int i = 0; i < value.slots.length; i++) {
                    value.slots[i] = new AtomicLong(buffer.readLong());
                }
                return value;
            }
        }

        @Override
        public PageWriter load(CacheEntry buffer, BinaryBuffer a) {
            a.seek(0);
            for (int i = 0; i < this.slots.length; i++) {
                a.writeLong(this.slots[i].get());
            }
            if (a.position() != END_POS) {
                Errors.fail();
            }
            return PageStore.decode(buffer, a);
        }
    }

    private AtomicLong[] counters;
    private final BlockId headerKey, counterKey;
    private Set<Integer> dirtyIndexes;
    private ItemList<Integer> dirtyQueue;
    private boolean fresh;

    public SequenceCounters() {
        long key = 0;
        // The header takes ids from 0, with its 554 bytes rounded up to 576. The counter block
        // starts where that range ends and spans roundUp32(8208) = 8224.
        headerKey = BlockId.create(key, roundUp32(HeaderBlock.END_POS));
        key = headerKey.endId();
        this.counterKey = BlockId.create(key, roundUp32(CounterBlock.END_POS));
        this.dirtyIndexes = new HashSet<Integer>();
        this.dirtyQueue = new ItemList<Integer>();
        this.fresh = false;
    }

    public final HeaderBlock create(Session session, String info) {
        HeaderBlock buffer = new HeaderBlock(info);
        CounterBlock counter = new CounterBlock();
        for (int i = 0; i < counter.slots.length; i++) {
            counter.slots[i] = new AtomicLong();
        }
        this.counters = counter.slots;

        // Each record must land exactly at its precomputed key, because load, flush and
        // peekCounter address the records by those keys.
        if (!session.createRecord(headerKey.lsb, buffer).getId().matches(headerKey)) {
            Errors.fail();
        }
        if (!session.createRecord(counterKey.lsb, counter).getId().matches(counterKey)) {
            Errors.fail();
        }
        // Marks the counters as already written in full, so the next flush only drains the dirty
        // set and writes nothing.
        this.fresh = true;
        return buffer;
    }

    public final HeaderBlock load(Session session) {
        HeaderBlock buffer = (HeaderBlock) session.getRecord(headerKey).loadValue(
                new HeaderBlock.HeaderLoader());
        CounterBlock counter = (CounterBlock) session.getRecord(counterKey).loadValue(
                new CounterBlock.CounterLoader());
        this.counters = counter.slots;
        return buffer;
    }

    public final void flush(Session session) {
        int dlength;
        dirtyQueue.clear();
        // Indexes are copied out under the same lock that addCounterAt uses, so a concurrent
        // update is either taken now or kept for the next flush.
        synchronized (dirtyIndexes) {
            if (dirtyIndexes.size() > 0) {
                dirtyQueue.addAll(dirtyIndexes);
                dirtyIndexes.clear();
            }
        }

        if (fresh) {
            fresh = false;
        } else {
            dlength = dirtyQueue.size();

            if (dlength > 0) {
                // Sorting lets the writer move forward only. Example: dirty slots 0 and 3 start
                // with last = -1, so it skips 0 bytes and writes slot 0, then skips (3 - 0 - 1) *
                // 8 = 16 bytes and writes slot 3 at byte 24, matching the 8-byte slot layout.
                dirtyQueue.sort();
                DiffWriter buffer = new DiffWriter(session.getSwapBuffer());
                int last = INDEX_ZERO - 1;
                for (int n = 0; n < dlength; n++) {
                    Integer i = dirtyQueue.get(n);
                    buffer.skip((i - last - 1) * 8);
                    buffer.buffer.writeLong(this.counters[i].get());
                    last = i;
                }
                session.updateRecord(this.counterKey, new ConstantLoader(buffer.toPatch(this.counterKey)));
            }
        }

    }

    /**
     * Reserves countIdx consecutive ids from slot 0: the slot grows by countIdx and the returned
     * id starts at its old value. Example: with slot 0 at 100 and countIdx 5, slot 0 becomes 105
     * and the BlockId starts at 100 with size 5.
     */
    public final BlockId keyFor(int countIdx) {
        int dir = 0;
        long lsb = addCounterAt(dir, countIdx) - countIdx;
        return BlockId.create(lsb, countIdx);
    }
    private final String RANGE_HINT = " 0-" + MAX_INDEX + " ";

    /**
     * Adds increment to the counter at index and returns the new total; an index outside 0 to 1024
     * goes to Errors.fail with the range hint.
     */
    public final long addCounter(short index, long increment) {

        if (index < INDEX_ZERO) {
            Errors.fail(RANGE_HINT);
        }
        if (index > MAX_INDEX) {
            Errors.fail(RANGE_HINT);
        }
        return addCounterAt(index + 1, increment);
    }

    private long addCounterAt(int countIdx, long increment) {
        long result = this.counters[countIdx].addAndGet(increment);
        // A zero increment only reads the value and is not marked dirty, so it causes no write at
        // flush.
        if (increment != 0) {
            synchronized (dirtyIndexes) {
                dirtyIndexes.add(countIdx);
            }
        }
        return result;
    }

    /**
     * Reads the counter record from the session, not the in-memory array, and returns its slot
     * plus increment without storing anything; the index gets the same + 1 shift as in addCounter.
     */
    public final long peekCounter(Session session, short index, long increment) {
        CounterBlock d = (CounterBlock) session.getRecord(this.counterKey).loadValue(
                new CounterBlock.CounterLoader());
        return d.slots[index + 1].get() + increment;
    }

    public static int roundUp32(int len) {
        int num = 32;
        // Integer round-up: 554 gives (554 + 31) / 32 * 32 = 576.
        return (len + num - 1) / num * num;
    }

    /**
     * Doubles from 64 until the value reaches the input: 100 gives 128, and any input up to 64
     * gives 64.
     */
    public static int roundUpPow2Min64(int input) {
        int v = 64;
        while (input > v) {
            v *= 2;
        }
        return v;
    }
}
