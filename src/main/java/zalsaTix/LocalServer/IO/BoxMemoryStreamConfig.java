/*
 * Seeds the main database stream of the in-memory cache from a caller's byte array and lets its
 * current bytes be read back.
 */
package zalsaTix.LocalServer.IO;

import zalsaTix.LocalServer.DatabaseConfig;

/**
 * In-memory database that starts from the given bytes; getBuffer returns its current bytes.
 */
public class BoxMemoryStreamConfig extends CacheStreamConfig {

    /**
     * The database name for address 1, the only stream seeded from data.
     */
    private static final String DB_NAME = DatabaseConfig.GetNameByAddrDefault(1);

    private byte[] data;

    public BoxMemoryStreamConfig(byte[] data) {
        this.data = data;
    }

    @Override
    protected byte[] initial(String path) {
        return DB_NAME.equals(path) ? data : super.initial(path);
    }

    public byte[] getBuffer() {
        MemoryBStream s = getStream(DB_NAME);
        // Before the stream is first created, the starting bytes are returned as they were given.
        return s == null ? data : s.toArray();
    }

    /**
     * Keeps the database bytes, so getBuffer and a later open still see them.
     */
    @Override
    public synchronized void close() {
        // Copies the bytes out before super.close clears the streams.
        data = getBuffer();
        super.close();
    }
}
