/*
 * Runs one transaction on a cache session: rows are read and written through per-table
 * WriteSession objects cached by name, against the schema snapshot taken at construction. Each row
 * write stores the object, then adds, moves or removes its entries in every column table of the
 * schema. Mutating calls go through beginOp, which requires localMode and bumps version. Cursors
 * from iterate check that version on each move and fail once it has changed. Once commit or
 * commitState has set closed, both fail through Diagnostics.Closed and detach the engine, and a
 * failed write makes the next commit flush and answer Conflict.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.FNoneObject;

import java.util.HashMap;

public final class DbTransaction implements Swappable {

    /**
     * Set by flush, commit and commitState; both commit paths fail through Diagnostics.Closed once
     * it is set.
     */
    volatile boolean closed = false;

    /**
     * Bumped by beginOp, prepare and releaseLocks; SnapshotIterator compares it with the value it
     * captured, so any such call during an iteration makes the next moveNext fail.
     */
    private volatile int version = 0;
    /**
     * Cleared when an insert, update or delete throws; commit then flushes and returns Conflict
     * without writing anything.
     */
    private boolean healthy = true;

	/**
	 * Snapshot of the column store index taken at construction; isStale compares it by identity
	 * with the store's current index at commit time.
	 */
	private TableIndex schema;
    /**
     * Copied from database.replicated; beginOp requires it to be true and commitState requires it
     * to be false.
     */
    private final boolean localMode;
	private ReplicationBatch state;
	public DatabaseInstance database;
	public CacheManager.Session engine;
    private final boolean extended;

	/**
	 * Every cursor opened from this wrapper carries the transaction version read when the wrapper
	 * was built, not when the cursor was opened.
	 */
	static final class SnapshotIterable<V> implements Enumerable<V> {
		final DbTransaction owner;
		final Enumerable<V> source;
		final int version;

		public SnapshotIterable(DbTransaction owner, Enumerable<V> source) {
			this.owner = owner;
			this.source = source;
			this.version = owner.version;
		}

		@Override
		public Cursor<V> openCursor() {
			return new SnapshotIterator<V>(owner, source.openCursor(),
					this.version);
		}

		static class SnapshotIterator<V> implements Cursor<V> {
			DbTransaction owner;
			Cursor<V> source;
			final int version;

			public SnapshotIterator(DbTransaction owner, Cursor<V> source,
					int version) {
				this.owner = owner;
				this.source = source;
				this.version = version;
			}

			public void release() {
				this.source = null;
				this.owner = null;
			}

			@Override
			public V current() {
				return this.source.current();
			}

			@Override
			public boolean moveNext() {
				// The transaction changed since this cursor was opened.
				if (this.version != owner.version) {
					Diagnostics.Modified.fail();
				}
				return this.source.moveNext();
			}

			@Override
			public void reset() {
				this.source.reset();
			}
		}

	}

	/**
	 * extended is fixed here by whether database.getTransactions() is non-null at construction and
	 * does not follow later changes.
	 */
	public DbTransaction(DatabaseInstance database, CacheManager.Session engine) {
		this.database = database;
		this.engine = engine;
		this.schema = database.getColumnStore().getSnapshot(engine);
		this.localMode = database.replicated;
		this.state = engine.newRequest();
        this.extended = database.getTransactions() != null;
	}

    public final boolean hasExtension() {
        return extended;
    }

	public final ReplicationBatch getState() {
		return this.state;
	}

	/**
	 * Identity comparison: any replacement of the column store index since construction counts as
	 * stale, even one with equal content.
	 */
	private boolean isStale() {
        if (this.schema != this.database.getColumnStore().getIndex()) {
            return true;
        }
		return false;
	}

	/**
	 * Marks the transaction closed, detaches the engine and drops every reference; the cached
	 * table sessions are discarded without being flushed.
	 */
	@Override
	public void flush() {
		closed = true;
		this.engine = Detacher.detach(this.engine);
		this.database = null;
		this.state = null;
		this.schema = null;
		this.tables = null;
	}

	public final TableIndex getSchema() {
		return this.schema;
	}

	/**
	 * Takes a fresh snapshot from the session instead of reusing the one held in schema.
	 */
	public final ReaderView newQuery() {
		return new ReaderView(
				this.database.getColumnStore().getSnapshot(this.engine));
	}

	public final void putTable(String name, TableSchema table) {
		this.database.getColumnStore().putTable(this.engine, name, table);
		// Flags the request batch once the column store has been changed through this session.
		state.hasSnapshot = true;
	}

	public final void dropTable(String name) {
		this.database.getColumnStore().removeTable(this.engine, name);
		state.hasSnapshot = true;
	}

    /**
     * Created lazily; holds auto-id records that CommitTask patches with the session's lastId
     * before any table flushes.
     */
    ObjectList<SerializeOption> pendingOps = null;

    private void addPending(SerializeOption item) {
        if (pendingOps == null) {
            pendingOps = new ObjectList<SerializeOption>();
        }
        pendingOps.add(item);
    }

	PairMap<String, WriteSession> tables = null;

	/**
	 * Returns the cached WriteSession or builds one from the schema's converter on this session;
	 * an unknown name returns null, and that null is not cached, so later calls ask the schema
	 * again.
	 */
	public final WriteSession getTable(final String tableName) {
		if (tables == null) {
			tables = new PairMap<String, WriteSession>();
		}
		WriteSession tbl = tables.get(tableName);
		if (tbl != null) {
			return tbl;
		}
		Converter<CacheManager.Session, WriteSession> cv = schema.converter(tableName);
		if (cv == null) {
			return null;
		}
		tbl = cv.apply(this.engine);
		tables.putNew(tableName, tbl);
		return tbl;
	}

	private class CommitTask extends CacheManager.CommitAction {

		@Override
		public CommitResult execute() {
			// Order matters here. The stale schema check runs before any pending entry is applied,
			// and pending entries are applied before tables flush. The first table not returning
			// OK stops the loop and leaves its name and last key in state.label.
			if (DbTransaction.this.isStale()) {
				return CommitResult.Conflict;
			}
            if (pendingOps != null) {
                for (SerializeOption e : pendingOps) {
                    // Each queued record's bytes are patched at its auto-id offset with the
                    // session's lastId; saveObject set needsLastId on the session when it queued
                    // them.
                    ArrayStream.applyUpdate(DbTransaction.this.engine.lastId,
                            e.recordBytes, e.autoIdOffset);
                }
            }
			if (DbTransaction.this.tables != null) {
				for (WriteSession wr : DbTransaction.this.tables.values()) {
					CommitResult re = wr.flush();
					if (re != CommitResult.OK) {
						DbTransaction.this.state.label = (wr.getName() + ": "
								+ ObjectFormatter.format(wr.getLastKey()));
						return re;
					}
				}
			}
			return CommitResult.OK;
		}

	}

	/**
	 * Before a read, commits every cached WriteSession that has pending work and bumps version
	 * once for each, so cursors already handed out by iterate fail on their next move.
	 */
	private void releaseLocks() {
		if (this.tables == null) {
			return;
		}
		for (WriteSession ws : tables.values()) {
			if (ws.hasPending()) {
				version++;
				ws.commit();
			}
		}
	}

	/**
	 * Resets every cached WriteSession and bumps version for each; commit runs it only when a
	 * batch is passed.
	 */
	private void prepare() {
		if (this.tables == null) {
			return;
		}
		for (WriteSession ws : tables.values()) {
			version++;
			ws.reset();
		}
	}

	/**
	 * beginOp runs before the closed check, so even a rejected call bumps version; closed is set
	 * before commitWith, and the engine is detached in finally whatever the result.
	 */
	public final CommitResult commit(Command batch) {
		this.beginOp();
		if (closed) {
			Diagnostics.Closed.fail();
		}
		if (!healthy) {
			this.flush();
			return CommitResult.Conflict;
		}
		this.closed = true;
		try {
			if (batch != null) {
				prepare();
			}
			return this.engine.commitWith(this.state, new CommitTask(), batch);
		} finally {
			this.engine = Detacher.detach(this.engine);
		}
	}

	/**
	 * Commit path for non-local mode: the given batch goes straight to the session, with no stale
	 * check, no pending patching and no table flush.
	 */
	public final CommitResult commitState(ReplicationBatch rb) {
		if (localMode) {
			Errors.fail();
		}
		if (closed) {
			Diagnostics.Closed.fail();
		}
		closed = true;
		try {
			return this.engine.commit(rb);
		} finally {
			this.engine = Detacher.detach(this.engine);
		}

	}

	/**
	 * Pending table writes are committed first so the cursor sees them, and the wrapper captures
	 * the version after that step.
	 */
	@SuppressWarnings("unchecked")
	public final <V> Enumerable<V> iterate(ExprBuilder.Node selector, long timeout,
			final boolean includeFirst) {
		this.releaseLocks();
		Enumerable res = CursorFactory.openCursor(this, selector, timeout,
				includeFirst);
		return new SnapshotIterable<V>(this, res);
	}

	@SuppressWarnings("unchecked")
	public final <K, V> V getObject(Class<V> typeV, String tableName,
			final boolean refresh, K key) {
		OptionalResult<TableSchema> tt = schema.find(tableName);
		if (tt.present) {
			this.releaseLocks();
			// The row is looked up through the table of the schema's primary column, which need
			// not be the named table.
			WriteSession ws = this.getTable(tt.value.primaryColumn().table);
			EntityArgs result = ws.findRow(key);
			if (result != null) {
				return result.get(typeV, ws, refresh);
			}
		} else {
			return Diagnostics.Schema.fail(new Object[] { tableName });
		}
		return null;
	}

	private void beginOp() {
		if (!localMode) {
			Diagnostics.Lifecycle.fail();
		}
		this.version++;
	}

	/**
	 * Inserts through newInfo when there is no old row, otherwise updates the old block; the id
	 * returned may differ from the old one, and mergeValues checks for that.
	 */
	private <VN> BlockId saveObject(TableSchema tableSchema, VN objV,
			EntityArgs oldArgs, int length) {
		SerializeOption en = null;
		// A SerializeOption exists only when the table has an auto-id column. It is queued only when the store
		// gives it a positive id, and it then carries the record's stored bytes.
		if (tableSchema.autoIdColumn != null) {
			en = new SerializeOption(tableSchema.autoIdColumn);
		}
		TypeSerializer cls = SerializerLookup.lookup(objV.getClass());
		// newInfo calls beginOp again, so an insert with a stored object bumps version twice.
		BlockId bid = oldArgs == null ? newInfo(objV, en, length)
				: this.engine.store.update(oldArgs.getInfo(), objV, cls, en);
		if (en != null && en.autoIdOffset > 0) {
			this.engine.needsLastId = true;
			en.recordBytes = this.engine.store.readBytesOf(bid);
			addPending(en);
		}
		return bid;
	}

	public final <K, VN> EntityArgs updateObject(String tableName, K key,
			VN objV) {
		this.beginOp();
		// Updates on key-only tables are ignored and return null, the same result as a missing
		// row.
		if (TableRules.isKeyOnly(tableName)) {
			return null;
		}
		OptionalResult<TableSchema> foTable = schema.find(tableName);
		if (foTable.present) {
			try {
				WriteSession ws = this.getTable(foTable.value.primaryColumn().table);
				EntityArgs row = ws.findRow(key);
				if (row == null) {
					return null;
				}

				// The old bytes are read before saveObject writes, so mergeValues can still
				// recover the old column keys.
				byte[] oldBytes = row.getBytes(ws);
				BlockId nid = saveObject(foTable.value, objV, row, 0);
				mergeValues(foTable.value, row, oldBytes, objV, nid);
				return EntityArgs.of(nid, row.getValue());
			} catch (Throwable err) {
				// Any failure leaves the transaction unhealthy, so its next commit returns
				// Conflict.
				healthy = false;
				return Errors.rethrow(err);
			}
		} else {
			return Diagnostics.Schema.fail(new Object[] { tableName });
		}
	}

	public final <V> EntityArgs insertObject(String tableName, V objV,
			int length) {
		this.beginOp();
		OptionalResult<TableSchema> foTable = schema.find(tableName);
		if (foTable.present) {
			try {
				final BlockId nid;
				if (TableRules.isKeyOnly(tableName)) {
					// Key-only tables store no object; every row of such a table gets the fixed id
					// BlockId.ONE.
					nid = BlockId.ONE;
				} else {
					nid = saveObject(foTable.value, objV, null, length);
				}
				return EntityArgs.of(nid, addColumnEntries(foTable.value, nid, objV));
			} catch (Throwable err) {
				healthy = false;
				return Errors.rethrow(err);
			}
		} else {
			return Diagnostics.Schema.fail(new Object[] { tableName });
		}
	}

	public final <K> EntityArgs deleteObject(final String tableName,
			final K key) {
		this.beginOp();
		OptionalResult<TableSchema> foTable = schema.find(tableName);
		if (foTable.present) {
			try {
				WriteSession ws = this.getTable(foTable.value.primaryColumn().table);
				EntityArgs row = ws.findRow(key);
				if (row == null) {
					return null;
				}
				BlockId nid = row.getInfo();
				// In newIdMode the stored block is kept and column entries are removed without old
				// bytes; otherwise the old bytes supply the column keys and the block is removed
				// from the store.
				if (ws.newIdMode) {
					removeColumnEntries(foTable.value, row, null);
				} else {
					removeColumnEntries(foTable.value, row, row.getBytes(ws));
					this.engine.store.remove(nid);
				}
				// The returned id keeps msb and negates lsb, e.g. lsb 7 comes back as -7.
				return EntityArgs.of(BlockId.create(nid.msb, 0 - nid.lsb),
						row.getValue());
			} catch (Throwable err) {
				healthy = false;
				return Errors.rethrow(err);
			}
		} else {
			return Diagnostics.Schema.fail(new Object[] { tableName });
		}
	}

	public final <V> BlockId newInfo(V objV, final SerializeOption entry,
			final int length) {
		this.beginOp();
		TypeSerializer cls = SerializerLookup.lookup(objV.getClass());
		return this.engine.store.insert(objV, cls, entry, length);
	}

	public final <VN> BlockId updateInfo(BlockId info, VN objV) {
		this.beginOp();
		TypeSerializer cls = SerializerLookup.lookup(objV.getClass());
		this.engine.store.write(info, objV, cls);
		return info;
	}

	/**
	 * Removes the stored block and returns the same id unchanged.
	 */
	public final BlockId refreshInfo(BlockId info) {
		this.beginOp();
		this.engine.store.remove(info);
		return info;
	}

	public final <T> Enumerable<T> openIterable(Class<T> type,
			String tableName, boolean bytesMode) {
		OptionalResult<TableSchema> foTable = this.schema.find(tableName);
		if (foTable.present) {
			final WriteSession ws = this.getTable(foTable.value.primaryColumn().table);
			return new CastEnumerable<T>(type, ws, ws.scan(true),
					false);
		} else {
			return Diagnostics.Schema.fail(new Object[] { tableName });
		}
	}

	/**
	 * A byte[] value is first decoded as a hash map so each column session can read its key from
	 * it; the primary column's key is returned, or FNoneObject.Value when no column is primary.
	 */
	private <V> Object addColumnEntries(TableSchema tableSchema, BlockId nid,
			V objV) {
		Object rootKey = FNoneObject.Value;
		final TableSchema.Column[] columns = tableSchema.columns();
		final Object vs = objV.getClass() == byte[].class ? ValueType.HASH_MAP
				.getSerializer().read(
						new ArrayStream((byte[]) objV))
				: objV;
		for (int i = 0; i < columns.length; i++) {
			TableSchema.Column column = columns[i];
			WriteSession ws = this.getTable(column.table);
			Object key = ws.putValue(vs, nid);
			if (column.isPrimary()) {
				rootKey = key;
			}
		}
		return rootKey;
	}

	/**
	 * With one column the row's key value is the key; otherwise the old bytes are decoded into one
	 * map, and every column's putRemove receives that whole map.
	 */
	private void removeColumnEntries(TableSchema tableSchema, EntityArgs oldArgs,
			byte[] oldBytes) {
		Object oldKey;
		TableSchema.Column[] columns = tableSchema.columns();
		BlockId nid = oldArgs.getInfo();
		if (columns.length == 1) {
			oldKey = oldArgs.getValue();
		} else {
			oldKey = ValueType.HASH_MAP.getSerializer().read(
					new ArrayStream(oldBytes));
		}
		for (int i = 0; i < columns.length; i++) {
			TableSchema.Column column = columns[i];
			WriteSession ws = this.getTable(column.table);
			ws.putRemove(oldKey, nid);
		}
	}

	/**
	 * When the block id changed, all column entries are removed and re-added under the new id;
	 * otherwise only changed keys are rewritten, and the old map is decoded once, lazily, for
	 * multi-column tables.
	 */
	@SuppressWarnings("unchecked")
	private <VN> void mergeValues(TableSchema tableSchema, EntityArgs oldArgs,
			byte[] oldBytes, VN objV, BlockId nid) {
		if (!nid.matches(oldArgs.getInfo())) {
			removeColumnEntries(tableSchema, oldArgs, oldBytes);
			addColumnEntries(tableSchema, nid, objV);
			return;

		}
		@SuppressWarnings("rawtypes")
		HashMap map = null;
		final Object vs = objV.getClass() == byte[].class ? ValueType.HASH_MAP
				.getSerializer().read(
						new ArrayStream((byte[]) objV))
				: objV;
		final TableSchema.Column[] columns = tableSchema.columns();
		for (TableSchema.Column column : columns) {
			WriteSession ws = this.getTable(column.table);
			Object okey, nkey;
			if (columns.length == 1) {
				okey = oldArgs.getValue();
			} else {
				if (map == null) {
					map = (HashMap) ValueType.HASH_MAP.getSerializer().read(
							new ArrayStream(oldBytes));
				}
				okey = ws.readValue(map);
			}
			nkey = ws.readValue(vs);
			// Increment columns are always rewritten; other columns only when their key changed.
			if (column.isIncrement() || !Equality.equal(okey, nkey)) {
				ws.putPair(okey, nkey, nid);
			}
		}
	}

	/**
	 * Replicated databases add to the meta store counter directly; otherwise the counter goes
	 * through peekCounter on this session.
	 */
	public final long readLongFrom(short id, long addNumber) {
		if (this.database.replicated) {
			return database.getMetaStore().addCounter(id, addNumber);
		} else {
			return database.getMetaStore().peekCounter(this.engine, id,
					addNumber);
		}
	}

	/**
	 * Without a session only the replicated path exists; a non-replicated database goes to
	 * Errors.fail.
	 */
	public static long readLongFrom(DatabaseInstance database, short id, long addNumber) {
		if (database.replicated) {
			return database.getMetaStore().addCounter(id, addNumber);
		} else {
			return Errors.fail();
		}
	}
}
