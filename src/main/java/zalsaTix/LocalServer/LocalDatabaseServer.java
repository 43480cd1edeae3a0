/*
 * Hands out one LocalDatabase per address. On first request it builds the config, the recycler and
 * the DatabaseInstance, then caches the result in a map guarded by the server's lock. For a
 * positive address, that first open also adds any tables from the config metadata that are missing
 * and commits them before returning. Each LocalDatabase opens boxes as sessions on its instance
 * and reports status from the instance's transaction manager. On close it flushes and removes
 * itself from the map, so the next getInstance for that address builds a new one.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.E.DatabaseShutdownException;
import zalsaTix.LocalServer.E.UpdateException;
import zalsaTix.LocalServer.Replication.IBStreamReader;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.CacheManager;
import zalsaTix.bytecodes.DatabaseInstance;
import zalsaTix.bytecodes.DbTransaction;
import zalsaTix.bytecodes.MetadataMap;
import zalsaTix.bytecodes.TableDef;
import zalsaTix.bytecodes.TableSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Opens one database per local address, on the config and recycler the subclass builds.
 */
public abstract class LocalDatabaseServer extends DatabaseServer {

    private final HashMap<Long, LocalDatabase> databases = new HashMap<Long, LocalDatabase>();

    protected abstract DatabaseConfig BuildDatabaseConfig(long address);

    protected abstract IBoxRecycler BuildBoxRecycler(long address, DatabaseConfig config);

    /**
     * A positive address also creates the tables of cfg.Metadata() that the database lacks.
     */
    @Override
    public synchronized Database getInstance(long localAddress) {
        // A cached database is returned without building it again or checking its tables.
        LocalDatabase db = databases.get(localAddress);
        if (db != null) {
            return db;
        }
        DatabaseConfig cfg = BuildDatabaseConfig(localAddress);
        // The recycler is built after the config and receives it.
        IBoxRecycler rec = BuildBoxRecycler(localAddress, cfg);
        DatabaseInstance inst = new DatabaseInstance(localAddress, DatabaseConfig.GetNameByAddrDefault(localAddress), cfg, rec);
        db = new LocalDatabase(localAddress, this, inst);
        // Stored in the map before the table step. If the commit fails, the UpdateException
        // carries this database, and it stays cached.
        databases.put(localAddress, db);
        // Zero and negative addresses skip table creation.
        if (localAddress > 0) {
            Box box = db.cube();
            try {
                // Works on the box's transaction directly to reach schema calls that Box does not
                // offer.
                DbTransaction tx = box.boxImpl;
                for (TableDef def : ((MetadataMap) cfg.Metadata()).values()) {
                    // A table already present under the name is left alone; its definition is not
                    // compared.
                    if (!tx.getSchema().find(def.name).present) {
                        tx.putTable(def.name, def.toSchema());
                    }
                }
                // All missing tables go into one commit.
                CommitResult r = box.commit();
                if (r != CommitResult.OK) {
                    throw new UpdateException(db, r.toString());
                }
            } finally {
                // The box is closed even when the commit fails or throws.
                box.close();
            }
        }
        return db;
    }

    @Override
    public synchronized void close() {
        // Iterates over a copy because each close calls remove, which changes the map; the lock is
        // reentrant, so the same thread can take it again.
        for (LocalDatabase db : new ArrayList<LocalDatabase>(databases.values())) {
            db.close();
        }
    }

    private synchronized void remove(LocalDatabase db) {
        // Locks the server, so closing a database waits for any getInstance that is running.
        databases.remove(db.localAddress());
    }

    private static final class LocalDatabase extends Database {

        final LocalDatabaseServer server;
        final DatabaseInstance instance;

        LocalDatabase(long address, LocalDatabaseServer server, DatabaseInstance instance) {
            super(address);
            this.server = server;
            this.instance = instance;
        }

        @Override
        protected Box cubeImpl(long destAddress, byte[] tag) {
            // Each box opens a new session whose socket gets a fresh random UUID.
            return new LocalBox(server, instance.openSession(Socket.Create(UUID.randomUUID(), 0, destAddress, tag)));
        }

        @Override
        public IBoxRecycler getBoxRecycler() {
            return instance.getRecycler();
        }

        @Override
        public IBStreamReader createFileReader() {
            return instance.openReader();
        }

        /**
         * Table name to TableSchema, as a new box sees them.
         */
        @Override
        public HashMap<String, Object> getSchemata() {
            HashMap<String, Object> r = new HashMap<String, Object>();
            // Opens and closes a box only to read the schema; nothing is committed.
            Box box = cube();
            try {
                for (TableSchema t : box.boxImpl.getSchema().tables()) {
                    r.put(t.name, t);
                }
            } finally {
                box.close();
            }
            return r;
        }

        @Override
        public DBStatus getStatus() {
            DBStatus s = new DBStatus();
            CacheManager cm = instance.getTransactions();
            // A missing transaction manager is reported as a shutdown.
            if (cm == null) {
                s.Shutdown = new DatabaseShutdownException("CD");
            } else {
                s.BoxCount = cm.openSessions.get();
                // fatalError is copied as it is.
                s.Shutdown = cm.fatalError;
            }
            return s;
        }

        @Override
        public void close() {
            // Flushes the instance, then removes this database from the server map so the address
            // can be opened again.
            instance.flush();
            server.remove(this);
        }
    }
}
