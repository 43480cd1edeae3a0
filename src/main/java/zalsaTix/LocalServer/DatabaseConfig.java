/*
 * Holds storage tuning values, table and index metadata, and stream factory hooks. Subclasses
 * override CreateStream and ExistsStream to supply real storage, and IsSupported depends on such
 * an override, since the base CreateStream returns null. Table definitions go into a MetadataMap,
 * and the index methods add to the definition already recorded under the same table name. The
 * nested Config is a chainable front over these methods that also takes a Map as a prototype,
 * installing it as global property defaults under a static lock while the definition is built.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.IO.IBStream;
import zalsaTix.LocalServer.IO.StreamAccess;
import zalsaTix.bytecodes.KeyValueMap;
import zalsaTix.bytecodes.MetadataMap;
import zalsaTix.bytecodes.PropertyAccessor;
import zalsaTix.bytecodes.TableDef;

import java.io.Closeable;
import java.util.Map;
import java.util.UUID;

/**
 * For Filesystem read/write Override CreateStream function
 * 
 */
public class DatabaseConfig implements Closeable {

    /**
     * file size increase (bytes)
     *
     */
    public int FileIncSize;

    /**
     * max memory cache size
     *
     */
    public long CacheLength;
    /**
     * Stored as a byte, so the count ranges from -128 to 127; it defaults to 1.
     */
    public byte ReadStreamCount;

    /**
     * Sizes in bytes; a SwapFileBuffer below 1 makes GetSwapType report None.
     */
    public int SwapFileBuffer;
    public int SwapMemoryBuffer;

    /**
     * Chainable wrapper around this same instance, created once in the constructor.
     */
    public final Config W;

    /**
     * The base version supplies no stream; storage-backed subclasses override it.
     */
    public IBStream CreateStream(String path, StreamAccess access) {
        return null;
    }

    /**
     * The base answer is always true; a subclass can report that a stream is absent.
     */
    public boolean ExistsStream(String path) {
        return true;
    }

    /**
     * Defaults: 128 KB growth step, 32 MB cache, one read stream, 512 KB swap-file buffer, 16 KB
     * swap-memory buffer.
     */
    protected DatabaseConfig() {
        W = new Config(this);
        FileIncSize = 128 * 1024;
        CacheLength = mb(32);
        ReadStreamCount = 1;
        SwapFileBuffer = 512 * 1024;
        SwapMemoryBuffer = 16 * 1024;
    }

    /**
     * Converts megabytes to bytes in long arithmetic, and anything below 1 is raised to 1, so
     * mb(0) and mb(-5) both give 1048576.
     */
    public final long mb(long mbValue) {
        if (mbValue < 1) {
            mbValue = 1;
        }
        return 1024 * 1024 * mbValue;
    }

    /**
     * Swap type: None when SwapFileBuffer is below 1, otherwise Last.
     */
    public SwapType GetSwapType() {
        return (SwapFileBuffer < 1) ? SwapType.None : SwapType.Last;
    }

    /**
     * Each call returns a fresh random UUID string.
     */
    public String GetDatabaseCreater() {
        return UUID.randomUUID().toString();
    }

    private MetadataMap _metadatas = new MetadataMap();

    /**
     * Exposed as Object; the setter casts it back, so it must be given a MetadataMap or it throws
     * ClassCastException.
     */
    public final Object Metadata() {
        return _metadatas;
    }

    public final void Metadata(Object dict) {
        _metadatas = (MetadataMap) dict;
    }

    /**
     * ensure fixed [Table] definition in database
     */
    public final <T> void EnsureTable(Class<T> aclass, String tableName, String... names) {
        // Records a table definition built from the class, the table name and the key names.
        _metadatas.add(TableDef.create(aclass, tableName, names));
    }

    /**
     * ensure [Index] definition in database
     */
    public final <T> void EnsureIndex(Class<T> aclass, String tableName, boolean isUnique, String... names) {
        // Adds the index to the definition already stored under tableName.
        _metadatas.get(tableName).addIndex(aclass, isUnique, names);
    }

    public final <T> void EnsureIndex(Class<T> aclass, String tableName, String... names) {
        // Defaults to a non-unique index.
        EnsureIndex(aclass, tableName, false, names);
    }

    /**
     * ensure [Index] definition for Update(Field) using Field=Field+10;
     */
    public final <T> void EnsureUpdateIncrementIndex(Class<T> aclass, String tableName, String... names) {
        _metadatas.get(tableName).addIncrementIndex(aclass, names);
    }

    @Override
    public void close() {
    }


    public static String GetNameByAddrDefault(long address) {
        // Replaces '-' with '_' in the file name: address 5 gives db5.ibx, and address -5 gives
        // db_5.ibx.
        return new StringBuilder("db").append(Long.toString(address).replace('-', '_')).append(".ibx").toString();
    }

    public boolean IsSupported(String fileName) {
        if (fileName == null) {
            // A null name falls back to a fixed probe file.
            fileName = "_DB_RW_Test_";
        }
        // Opens a writer and a separate reader on the same file to check that the reader sees
        // writes made after it opened.
        IBStream stream = CreateStream(fileName, StreamAccess.ReadWrite);
        IBStream readStream;
        try {
            readStream = CreateStream(fileName, StreamAccess.Read);

            try {
                stream.Write(0, new byte[]{5, 5}, 0, 2);
                stream.Flush();

                // The reader reads once before the second write, so the final check tests a reader
                // that has already been used.
                readStream.Read(0, new byte[1], 0, 1);
                stream.Write(0, new byte[]{6, 6}, 0, 2);
                stream.Flush();

                byte[] buf = new byte[1];
                readStream.Read(1, buf, 0, 1);
                // Byte 1 holds 5 after the first write and 6 after the second, so this is true
                // only if the reader sees the latest flushed data.
                return buf[0] == 6;// Read Must Latest
            } finally {
                // The nested finally blocks dispose the reader and then the writer, even when a
                // step throws.
                readStream.Dispose();
            }
        } finally {
            stream.Dispose();
        }

    }

    /**
     * Every method returns this Config, so calls can be chained.
     */
    public static final class Config {

        /**
         * Static, so one lock covers every Config instance and guards the global mapAccessor
         * defaults that the Map overloads swap in and out.
         */
        private final static Object Sync = new Object();
        public final DatabaseConfig DBConfig;

        public Config(DatabaseConfig _config) {
            DBConfig = _config;
        }

        /**
         * Replaces the global defaults with a copy whose keys go through TableDef.normalizeName,
         * keeping the values unchanged.
         */
        private void ReNameTypeObject() {
            KeyValueMap old = PropertyAccessor.mapAccessor.defaults;
            KeyValueMap renamed = new KeyValueMap();
            for (Object entryObj : old) {
                Map.Entry entry = (Map.Entry) entryObj;
                renamed.putNew(TableDef.normalizeName((String) entry.getKey()), entry.getValue());
            }
            PropertyAccessor.mapAccessor.defaults = renamed;
        }

        public final <T> Config ensureTable(Class<T> aclass, String tableName, String... names) {
            DBConfig.EnsureTable(aclass, tableName, names);
            return this;
        }

        public final <T> Config ensureIndex(Class<T> aclass, String tableName, boolean isUnique, String... names) {
            DBConfig.EnsureIndex(aclass, tableName, isUnique, names);
            return this;
        }

        public final <T> Config ensureIndex(Class<T> aclass, String tableName, String... names) {
            DBConfig.EnsureIndex(aclass, tableName, names);
            return this;
        }

        public final <T> Config ensureUpdateIncrementIndex(Class<T> aclass, String tableName, String... names) {
            DBConfig.EnsureUpdateIncrementIndex(aclass, tableName, names);
            return this;
        }

        //protoObj == Map or Class
        public final Config ensureTable(String tableName, Object proto, String... names) {

            // A Class prototype goes straight to DatabaseConfig; any other prototype is cast to
            // Map.
            if (proto instanceof Class) {
                DBConfig.EnsureTable((Class) proto, tableName, names);
                return this;
            }

            Map map = (Map) proto;
            synchronized (Sync) {
                // The map's entries become the global property defaults, so the Local.class
                // definition below is built while they are in place.
                PropertyAccessor.mapAccessor.defaults = new KeyValueMap(BoxSystem.TypeConvert.ToHashMap(map));
                try {
                    // If no names are given, or the first name is null, every key of the map is
                    // used, in the map's iteration order.
                    if (names == null || names.length < 1 || names[0] == null) {
                        names = (String[]) map.keySet().toArray(new String[map.size()]);
                    }
                    ReNameTypeObject();
                    return ensureTable(tableName, Local.class, names);
                } finally {
                    // The defaults are cleared even on failure, so no later call sees this map.
                    PropertyAccessor.mapAccessor.defaults = null;
                }
            }
        }

        //protoObj == Map or Class
        public final Config ensureIndex(String tableName, Object protoObj) {
            // Null names make the Map path fall back to all of the map's keys.
            return ensureIndex(tableName, protoObj, (String[]) null);
        }

        //protoObj == Map or Class
        public final Config ensureIndex(String tableName, Object protoObj, String... name) {
            return ensureIndex(tableName, protoObj, false, name);
        }

        //protoObj == Map or Class
        public final Config ensureIndex(String tableName, Object proto, boolean isUnique, String... names) {

            if (proto instanceof Class) {
                DBConfig.EnsureIndex((Class) proto, tableName, isUnique, names);
                return this;
            }

            Map map = (Map) proto;
            synchronized (Sync) {
                PropertyAccessor.mapAccessor.defaults = new KeyValueMap(BoxSystem.TypeConvert.ToHashMap(map));
                try {
                    if (names == null || names.length < 1 || names[0] == null) {
                        names = (String[]) map.keySet().toArray(new String[map.size()]);
                    }
                    ReNameTypeObject();
                    return ensureIndex(tableName, Local.class, isUnique, names);
                } finally {
                    PropertyAccessor.mapAccessor.defaults = null;
                }
            }
        }

        //protoObj == Map or Class
        public final Config ensureUpdateIncrementIndex(String tableName, Object proto, String... names) {

            if (proto instanceof Class) {
                DBConfig.EnsureUpdateIncrementIndex((Class) proto, tableName, names);
                return this;
            }

            Map map = (Map) proto;
            synchronized (Sync) {
                PropertyAccessor.mapAccessor.defaults = new KeyValueMap(BoxSystem.TypeConvert.ToHashMap(map));
                try {
                    if (names == null || names.length < 1 || names[0] == null) {
                        names = (String[]) map.keySet().toArray(new String[map.size()]);
                    }
                    ReNameTypeObject();
                    return ensureUpdateIncrementIndex(tableName, Local.class, names);
                } finally {
                    PropertyAccessor.mapAccessor.defaults = null;
                }
            }
        }
    }
}
