/*
 * Serves database streams from memory. The first CreateStream for a name builds a MemoryBStream
 * seeded by initial, and later calls return that same object, so everyone who opens the name
 * shares its bytes. The access mode is ignored. Subclasses override initial to seed particular
 * names. close empties the map, after which a name starts again from initial.
 */
package zalsaTix.LocalServer.IO;

import zalsaTix.LocalServer.DatabaseConfig;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Cache-only database: every stream lives in memory, one store per name, and is dropped on close.
 */
public class CacheStreamConfig extends DatabaseConfig {

    /**
     * Guarded by the config's lock; each name keeps one stream until close.
     */
    private final HashMap<String, MemoryBStream> streams = new HashMap<String, MemoryBStream>();

    /**
     * Initial content of a new stream; empty here.
     */
    protected byte[] initial(String path) {
        return new byte[0];
    }

    @Override
    public synchronized IBStream CreateStream(String path, StreamAccess access) {
        MemoryBStream s = streams.get(path);
        if (s == null) {
            s = new MemoryBStream(initial(path));
            streams.put(path, s);
        }
        return s;
    }

    @Override
    public synchronized boolean ExistsStream(String path) {
        // True only after CreateStream has run for the name, and false again after close.
        return streams.containsKey(path);
    }

    protected synchronized MemoryBStream getStream(String path) {
        return streams.get(path);
    }

    @Override
    public synchronized void close() {
        streams.clear();
    }

    /**
     * Growable byte array shared by every stream opened on one name; Dispose keeps the bytes.
     */
    protected static final class MemoryBStream implements IBStream {

        /**
         * Capacity can exceed length. The bytes from length up to data.length are always zero,
         * because growth pads with zeros and shrinking clears them.
         */
        private byte[] data;
        private long length;

        MemoryBStream(byte[] init) {
            // Cloned, so writes never change the caller's array.
            data = init.clone();
            length = init.length;
        }

        @Override
        public synchronized int Read(long position, byte[] buffer, int offset, int count) {
            // Reading at or past the end returns 0, not -1.
            if (position >= length) {
                return 0;
            }
            // For example, a count of 10 at position 95 of a 100-byte stream reads 5.
            int n = (int) Math.min(count, length - position);
            System.arraycopy(data, (int) position, buffer, offset, n);
            return n;
        }

        @Override
        public synchronized void Write(long position, byte[] buffer, int offset, int count) {
            // Grows first, so a write past the end leaves zero bytes in the gap.
            ensure(position + count);
            System.arraycopy(buffer, offset, data, (int) position, count);
            if (position + count > length) {
                length = position + count;
            }
        }

        @Override
        public void Flush() {
        }

        @Override
        public synchronized long Length() {
            return length;
        }

        @Override
        public synchronized void SetLength(long value) {
            ensure(value);
            if (value < length) {
                // Clearing the dropped tail keeps the zero-past-length rule, so a later grow shows
                // zeros and not old data.
                Arrays.fill(data, (int) value, (int) length, (byte) 0);
            }
            length = value;
        }

        private void ensure(long size) {
            if (size > data.length) {
                // Growth at least doubles the array; for example, a 16-byte array that needs 17
                // becomes 32, so repeated small appends copy rarely.
                data = Arrays.copyOf(data, (int) Math.max(size, data.length * 2L));
            }
        }

        @Override
        public void Dispose() {
        }

        synchronized byte[] toArray() {
            // A copy of exactly length bytes, so later writes do not change it.
            return Arrays.copyOf(data, (int) length);
        }
    }
}
