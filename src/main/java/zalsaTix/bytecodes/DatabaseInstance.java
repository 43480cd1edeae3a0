/*
 * Opens one database over a SwapStore: the constructor checks the server id and builds the
 * metadata counters, the free-block pool, the table directory and a CacheManager over the store.
 * It then either creates a fresh database or reloads the header and uses its keys to restore the
 * free blocks and the table index. Both paths work through a short-lived internal session that is
 * flushed at the end. After flush, which releases the instance once, openSession refuses work and
 * the store getters return null.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.IO.StreamAccess;
import zalsaTix.LocalServer.Replication.IBStreamReader;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.SequenceCounters.HeaderBlock;

import java.util.UUID;

public final class DatabaseInstance implements Releasable {

	private String dbName;
	private DatabaseConfig config;

	private CacheManager transactions;
	TableDirectory columnStore;
	SequenceCounters metaStore;

	FreeBlockPool freeBlocks;

	public boolean replicated;
	final long serverId;
	private IBoxRecycler recycler;

	public long freeBlockCount = 0;

	/**
	 * serverId must be nonzero, and a positive id marks the instance as replicated. When the store
	 * reports empty, a new database is created; otherwise the header is loaded and the stores are
	 * rebuilt from its keys.
	 */
	public DatabaseInstance(long serverId, String dbName, DatabaseConfig config, IBoxRecycler recycler) {
		// Example: -3 yields a local instance and 3 a replicated one.
		if (serverId == 0) {
			Errors.fail();
		}
		this.serverId = serverId;
		this.replicated = serverId > 0;
		this.recycler = recycler;
		this.dbName = dbName;
		this.config = config;
		SwapStore store = SwapStore.create(config, dbName, recycler);
		// Emptiness is checked before the stores are built and before any session writes.
		boolean isNew = store.isEmpty();
		metaStore = new SequenceCounters();
		freeBlocks = new FreeBlockPool();
		columnStore = new TableDirectory();
		transactions = new CacheManager(store, this);
		if (isNew) {
			createDatabase();
		} else {
			// Internal session: random id, this server as source, destination 0 and no tag.
			CacheManager.Session s = transactions.openSession(Socket.Create(UUID.randomUUID(), this.serverId, 0, null));
			// The header comes first because its rootKey and indexKey locate the free blocks and
			// the table index.
			HeaderBlock h = metaStore.load(s);
			// Loading the free blocks also counts them.
			freeBlockCount = freeBlocks.loadFreeBlocks(s, h.rootKey);
			columnStore.setTableId(s, h.indexKey);
			s.flush();
		}
	}

	private void createDatabase() {
		freeBlocks.initPools();
		columnStore.clearIndex();
		CacheManager.Session s = transactions.openSession(Socket.Create(UUID.randomUUID(), serverId, 0, null));

		HeaderBlock header = metaStore.create(s, config.GetDatabaseCreater());
		// The header's keys are filled from what the pool and directory produce in this session,
		// and the load path later reads them from the header.
		header.rootKey = freeBlocks.loadId(s);
		header.indexKey = columnStore.loadTableId(s);
		header.freeKey = new BlockId(Long.MAX_VALUE, 600);

		ReplicationBatch rq = s.newRequest();
		rq.hasSnapshot = true;
		CommitResult result = s.commitWith(rq, null, null);
		// Only a replicated instance checks the commit result; a local one proceeds regardless.
		if (replicated) {
			result.Assert();
		}
		s.flush();
	}

	private volatile boolean closed = false;

	private void release() {
		// The closed flag makes release run once; later calls do nothing.
		if (!closed) {
			closed = true;
			transactions = Detacher.detach(transactions);
			recycler = Detacher.detach(recycler);
			config = Detacher.detach(config);

			metaStore = null;
			columnStore = null;
			freeBlocks = null;
		}
	}

	@Override
	public void flush() {
		release();
	}

	public IBStreamReader openReader() {
		return new IBStreamReader(config.CreateStream(dbName, StreamAccess.Read));

	}

	public long getServerId() {
		return serverId;
	}

	public final String getDbName() {
		return dbName;
	}

	public final CacheManager getTransactions() {
		return transactions;
	}

	public final TableDirectory getColumnStore() {
		return columnStore;
	}

	public final SequenceCounters getMetaStore() {
		return metaStore;
	}

	public final FreeBlockPool getFreeBlocks() {
		return freeBlocks;
	}

	public final DatabaseConfig getConfig() {
		return config;
	}

	public final IBoxRecycler getRecycler() {
		return recycler;
	}

	public final DbTransaction openSession(Socket socket) {
		if (closed) {
			return ErrorCode.CLOSED.raise();
		}
		// a socket without a source address is sent from this server
		if (socket.SourceAddress == 0) {
			// Only ID, destination and tag go into the new socket; for example, source 0 with
			// destination 7 becomes this serverId with destination 7.
			socket = Socket.Create(socket.ID, this.serverId, socket.DestAddress, socket.Tag);
		}
		CacheManager.Session s = transactions.openSession(socket);
		return new DbTransaction(this, s);
	}
}
