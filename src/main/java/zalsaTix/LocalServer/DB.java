/*
 * Sets up and manages one database: each constructor picks a local address and a storage config
 * (in-memory bytes, read-only files, cache-only, or a file root). open() builds the Database once
 * through the nested FDS server and hands back a new AutoBox on each call; close() drops it so the
 * next open rebuilds it. Static helpers serialize values to and from MemoryStream and run
 * callbacks under a lock.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.E.UpdateException;
import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.LocalServer.IO.BoxMemoryStreamConfig;
import zalsaTix.LocalServer.IO.CacheStreamConfig;
import zalsaTix.LocalServer.IO.ReadonlyStreamConfig;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.bytecodes.ArrayUtils;
import zalsaTix.bytecodes.BinaryBuffer;
import zalsaTix.bytecodes.ObjectFormatter;
import zalsaTix.bytecodes.ObjectList;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * class used to initialized and manage databases.
 *
 */
public class DB {

    public static volatile Object Tag;
    /**
     * Shared monitor for lock calls given no object, so all such calls serialize on one lock.
     */
    private static final Object defaultLocked = new Object();

    /**
     * Holds lockedObject's monitor while the callback runs and returns its result; the callback
     * gets argCount 1 and an array holding the object actually locked, which is defaultLocked when
     * null was passed.
     */
    public static final Object lock(IFunction run, Object lockedObject) {
        if (lockedObject == null) {
            lockedObject = defaultLocked;
        }
        synchronized (lockedObject) {
            return run.execute(1, new Object[]{lockedObject});
        }
    }

    /**
     * A zero-length array, so passing it to the file constructor takes the cache-only branch.
     */
    public final static File[] CacheOnlyArg = new File[0];

    private volatile Database ldb;
    private DatabaseConfig config;
    private IBoxRecycler recycler;
    /**
     * Address handed to the server when the Database is built; the byte and file constructors set
     * it to 1.
     */
    private long address;

    public static String root(String path) {
        return BoxFileStreamConfig.Root(path);
    }

    public static String toString(Object obj) {
        return ObjectFormatter.format(obj);
    }

    /**
     * The buffer starts at 1024 bytes, and the stream wraps exactly the bytes written; a null
     * value gives null, not an empty stream.
     */
    public static <T> MemoryStream from(T value) {
        if (value == null) {
            return null;
        }
        BinaryBuffer buffer = new BinaryBuffer(1024);
        ByteTool.Serialize(value, buffer);
        return new MemoryStream(buffer.toBytes(), 0, buffer.size());
    }

    public static <T> T to(Class<T> toType, MemoryStream ms)
            throws RuntimeException {
        if (ms == null) {
            return null;
        }
        // An empty stream becomes a default instance from the no-argument constructor, with any
        // failure wrapped in RuntimeException.
        if (ms.length == 0) {
            try {
                return toType.newInstance();
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
        // Reads from the stream's backing buffer starting at its index offset.
        return ByteTool.ObjectConvert(toType, MemoryStream.helper.getBuffer(ms), ms.index);
    }

    public static <T> ArrayList<T> toList(Iterable<T> src) {
        return ObjectList.toArrayList(src);
    }

    public DB(InputStream data) {
        this(ArrayUtils.readAll(data));
    }

    public DB(byte[] data) {
        if (data == null) {
            data = new byte[0];
        }
        address = 1;
        config = new BoxMemoryStreamConfig(data);
    }

    /**
     * Only a DB built from bytes or an InputStream has an image to return; every other config
     * gives null.
     */
    public byte[] GetBuffer() {
        if (config instanceof BoxMemoryStreamConfig) {
            return ((BoxMemoryStreamConfig) config).getBuffer();
        }
        return null;
    }

    public DB(File... readOnlyStreams) {
        address = 1;
        // A null or empty list, including CacheOnlyArg, falls back to a cache-only config.
        if (readOnlyStreams != null && readOnlyStreams.length != 0) {
            config = new ReadonlyStreamConfig(readOnlyStreams);
        } else {
            config = new CacheStreamConfig();
        }
    }

    public DB(long localAddress, String path) {
        address = localAddress;
        config = new BoxFileStreamConfig();
        // A blank path keeps the default root; otherwise FixRoot trims it and adds a separator, so
        // "data" becomes "data/".
        if (path != null && path.trim().length() != 0) {
            ((BoxFileStreamConfig) config).LocalRootPath = GlobalDatabaseConfig.FixRoot(path);
        }
    }

    public DB() {
        this(1);
    }

    public DB(String path) {
        this(1, path);
    }

    public DB(long address) {
        this(address, null);
    }

    public AutoBox open() throws UpdateException, RuntimeException {
        return open(0);
    }

    public AutoBox open(long destAddress)
            throws UpdateException, RuntimeException {
        synchronized (this) {
            if (ldb == null) {
                try {
                    ldb = new FDS(config, recycler).getInstance(address);
                } catch (UpdateException e) {
                    // The exception carries a database, which is kept so later opens reuse it
                    // before the error is rethrown.
                    ldb = e.database;
                    throw e;
                }
            }
            return new AutoBox(ldb, destAddress);
        }
    }

    public void close() throws RuntimeException {
        synchronized (this) {
            if (ldb != null) {
                ldb.close();
                // Clearing the field lets a later open() build a fresh Database from the same
                // config.
                ldb = null;
            }
        }
    }

    public boolean isClosed() {
        if (ldb == null) {
            return true;
        }
        return false;
    }

    public DatabaseConfig.Config getConfig() {
        return config.W;
    }

    public void setBoxRecycler(IBoxRecycler _recycler) {
        recycler = _recycler;
    }

    /**
     * Returns this DB's config and recycler whatever address is asked for, so the Database it
     * builds uses these settings.
     */
    static private final class FDS extends LocalDatabaseServer {

        final DatabaseConfig cfg;
        final IBoxRecycler recycler;

        public FDS(DatabaseConfig cfg, IBoxRecycler recycler) {
            this.cfg = cfg;
            this.recycler = recycler;
        }

        @Override
        protected DatabaseConfig BuildDatabaseConfig(long address) {
            return cfg;
        }

         @Override
        protected IBoxRecycler BuildBoxRecycler(long address, DatabaseConfig config) {
            return recycler;
        }

    }

    public static final class AutoBox extends zalsaTix.LocalServer.AutoBox {

        public AutoBox(Database database, long destAddress) {
            super(database, destAddress);
        }

    }

    /**
     * Changes the shared config object in place, not a copy: cache 8 MB (8*1024*1024 bytes), swap
     * file buffer 64 KB, swap memory buffer 8 KB, growth step 64 KB.
     */
    public DatabaseConfig minConfig() {
        config.SwapFileBuffer = 64 * 1024;
        config.SwapMemoryBuffer = 8 * 1024;

        config.CacheLength = config.mb(8);
        config.FileIncSize = 65536;
        config.ReadStreamCount = 1;
        return config;
    }

}
