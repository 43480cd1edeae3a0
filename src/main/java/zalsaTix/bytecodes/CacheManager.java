/*
 * Coordinates sessions that stage page writes and commit them into a shared PageCache, using a
 * chain of CacheLayer snapshots to give each session a stable read view. A session retains the
 * current layer when it opens and collects entries in its writeSet. On commit, under commitLock,
 * it checks for conflicts against its layer, runs verification passes and hands the sorted pages
 * to PageCache.commitEntries, which merges them into the layer overlays. The Provider that results
 * is run outside commitLock; it swaps queued batches into the swap store, removes them from the
 * roots and rolls a new layer. Any Throwable raised inside a commit is stored in fatalError, which
 * blocks all later commits.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BoxSystem;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.E.DatabaseShutdownException;
import zalsaTix.LocalServer.E.OverLimitedException;
import zalsaTix.LocalServer.Replication.Socket;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class CacheManager implements Releasable {

	/**
	 * Newest layer, which new sessions retain. Only rollLayer replaces it, under layerLock, and
	 * the manager always holds one reference on it.
	 */
	private volatile CacheLayer currentLayer;

	private DatabaseInstance instance;

	/**
	 * Set to the committing session only while commitLock is held. getRecord uses it to let that
	 * session read straight from the page cache instead of from its layer.
	 */
	private Session activeSession;

	private PageCache pageCache;

	/**
	 * prepareCommit passes each completion Provider through this before returning it.
	 */
	private TurnSequencer pendingTable = new TurnSequencer();

	private Object shutdownLock = new Object();

	private Object commitLock = new Object();

	private Object layerLock = new Object();

	public AtomicInteger openSessions = new AtomicInteger(0);

	/**
	 * Once set, commits and completions throw it wrapped, and Session.flush skips its commit step.
	 * flush sets a shutdown exception here if none is recorded yet.
	 */
	public volatile Throwable fatalError = null;

	public CacheManager(SwapStore swapStore, DatabaseInstance instance) {
		this.instance = instance;
		pageCache = new PageCache(swapStore,
				instance.getConfig().CacheLength, instance.replicated);
		// This is the manager's own reference, which keeps the first layer alive while no session
		// holds it.
		synchronized (layerLock) {
			currentLayer = new CacheLayer(null, this);
			currentLayer.retain();
		}
	}

	/**
	 * Shutdown: fatalError is set first so sessions stop committing. Then the page cache is
	 * detached, the manager's layer reference is released and the locks are cleared.
	 */
	@Override
	public void flush() {
		synchronized (shutdownLock) {

			if (fatalError == null) {
				fatalError = new DatabaseShutdownException("CD");
			}
			pageCache = Detacher.detach(pageCache);
			synchronized (layerLock) {
				currentLayer.release();
			}
			pendingTable = null;
			currentLayer = null;
			instance = null;
			shutdownLock = null;
			commitLock = null;
			layerLock = null;
		}
	}

	/**
	 * The new layer's constructor installs an UndoAction on the old layer. The manager drops its
	 * reference to the old layer here, so once the last session holding that layer releases it,
	 * the undo splices it out of the chain.
	 */
	private void rollLayer() {
		synchronized (layerLock) {
			CacheLayer c = currentLayer;
			currentLayer = new CacheLayer(c, this);
			currentLayer.retain();
			c.release();
		}
	}

	public final PageCache getPageCache() {
		return pageCache;
	}

	public final Session openSession(Socket socket) {
		return new Session(this, socket);
	}

	public static abstract class CommitAction {
		public abstract CommitResult execute();
	}

	/**
	 * Per-connection write set and read view. Created, updated and deleted entries are staged in
	 * writeSet, and reads check writeSet before the layer that was retained when the session
	 * opened.
	 */
	public static final class Session implements Releasable {
		private CacheManager owner;
		/**
		 * Keys registered through addPending. commitWith reports Conflict when any of them is
		 * already in the layer overlay.
		 */
		private ObjectList<BlockId> pendingWrites = null;

		KeyValueMap<BlockId, CacheEntry> writeSet = new KeyValueMap<BlockId, CacheEntry>();
		private CacheLayer layer;

		public PageStore store;

		public Socket socket;

		public long lastId;

		public boolean needsLastId = false;

		/**
		 * Set as soon as a commit path starts, so flush does not run flush2 again.
		 */
		boolean flushing;

		public final void addPending(BlockId b) {
			if (pendingWrites == null) {
				pendingWrites = new ObjectList<BlockId>();
			}
			pendingWrites.add(b);
		}

		private ArrayStream swapBuffer = null;

		public final ArrayStream getSwapBuffer() {
			if (swapBuffer == null) {
				swapBuffer = BufferFactory.createSwapMemoryBuffer(owner.instance
						.getConfig().SwapMemoryBuffer);
			}
			return swapBuffer;
		}

		/**
		 * The layer is read and retained under layerLock, so rollLayer cannot release it between
		 * the read and the retain.
		 */
		private Session(CacheManager manager, Socket socket) {
			this.owner = manager;
			this.socket = socket;
			synchronized (manager.layerLock) {
				layer = manager.currentLayer;
				layer.retain();
			}
			flushing = false;
			manager.openSessions.incrementAndGet();
			store = new PageStore(this);
		}

		/**
		 * Fallback for a session that was never flushed, which is the case while owner is still
		 * set. It flushes the session and writes the socket ID to the diagnostics writer, adding a
		 * marker when a fatal error is recorded.
		 */
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			if (owner != null) {
				Throwable ex = owner == null ? null : owner.fatalError;
				flush();
				Diagnostics
						.writer
						.write(socket.ID + " "
								+ ((ex == null) ? "" : " CD "));
			}

		}

		/**
		 * openSessions is decremented only while owner is set, and owner is cleared afterwards, so
		 * a second call leaves the counter alone.
		 */
		@Override
		public void flush() {
			if (layer != null && owner.fatalError == null) {
				if (!flushing) {
					flush2();
				}
				if (layer != null) {
					synchronized (owner.layerLock) {
						layer.release();
						layer = null;
					}
				}
			}
			if (owner != null) {
				owner.openSessions.decrementAndGet();
			}
			owner = null;
			layer = null;
			writeSet = null;
			swapBuffer = null;
			store = null;

		}

		public final CacheManager getOwner() {
			return owner;
		}

		public final ReplicationBatch newRequest() {
			return new ReplicationBatch(socket);
		}

		/**
		 * On a replicated instance, commits what remains of writeSet as a non-builtin pass, so
		 * pages are not copied into the batch before verification. Otherwise it only sets
		 * flushing. commitWith calls this while it already holds commitLock; Java monitors are
		 * reentrant, so the nested lock succeeds.
		 */
		public final void flush2() {
			flushing = true;
			if (!owner.instance.replicated) {
				return;
			}
			Provider<ReplicationBatch> finishedAction = null;
			if (writeSet.size() > 0) {
				synchronized (owner.commitLock) {
					if (owner.fatalError != null) {
						throw Errors.wrap(owner.fatalError);
					}
					owner.activeSession = this;
					try {
						finishedAction = buildCommit(false, this.newRequest());
					} catch (Throwable ex) {
						owner.fatalError = ex;
						throw Errors.wrap(ex);
					} finally {
						owner.activeSession = null;
					}
				}
			}
			releaseCommit(finishedAction);
			writeSet = null;
		}

		/**
		 * Only a non-replicated instance does any work here; a replicated one gets Duplicate back
		 * at once. The batch pages go straight to prepareCommit without verification passes.
		 */
		public final CommitResult commit(ReplicationBatch batch) {
			if (owner.instance.replicated) {
				return CommitResult.Duplicate;
			}

			flushing = true;
			Provider<ReplicationBatch> finishedAction = null;
			synchronized (owner.commitLock) {
				if (owner.fatalError != null) {
					throw Errors.wrap(owner.fatalError);
				}
				owner.activeSession = this;
				try {
					finishedAction = prepareCommit(batch);
				} catch (Throwable ex) {
					owner.fatalError = ex;
					throw Errors.wrap(ex);
				} finally {
					owner.activeSession = null;
				}
			}

			// The completion runs after commitLock has been released.
			releaseCommit(finishedAction);
			writeSet = null;
			return CommitResult.OK;
		}

		/**
		 * Replicated commit with optimistic checks. A pending key, or a written key whose state is
		 * not Empty, that is already in this session's layer overlay means another commit stored
		 * it, so the staged writes are flushed and Conflict is returned. The order is: conflict
		 * checks, optional lastId counter, beforeCommit, action, then buildCommit. A failing
		 * beforeCommit returns Duplicate, and an OverLimitedException from the action returns
		 * IndexConstraint. Any other Throwable becomes fatalError.
		 */
		public final CommitResult commitWith(ReplicationBatch batch,
				CommitAction action, Command beforeCommit) {
			if (!owner.instance.replicated) {
				return CommitResult.Duplicate;
			}
			flushing = true;
			Provider<ReplicationBatch> finishedAction = null;
			synchronized (owner.commitLock) {
				if (owner.fatalError != null) {
					throw Errors.wrap(owner.fatalError);
				}
				try {

					if (pendingWrites != null) {

						for (BlockId id : pendingWrites) {
							if (layer.containsKey(id)) {
								flush2();
								return CommitResult.Conflict;
							}
						}
					}

					if (writeSet.size() > 0) {
						for (Map.Entry<BlockId, CacheEntry> pair : writeSet) {
							if (pair.getValue().state instanceof EntryState.Empty) {
								continue;
							}
							if (layer.containsKey(pair.getKey())) {
								flush2();
								return CommitResult.Conflict;
							}
						}
					}

					if (needsLastId) {
						lastId = getOwner().instance.getMetaStore().addCounter(
								(short) 1024, 1L);
					}
					owner.activeSession = this;

					if (beforeCommit != null) {
						try {
							beforeCommit.Exe();
						} catch (Throwable ex) {
							// When the exception has no message its class name is used, so the
							// label is never null on this path.
							batch.label = ex.getMessage();
							if (batch.label == null) {
								batch.label = ex.getClass().getName();
							}
							flush2();
							return CommitResult.Duplicate;
						}
					}

					if (action != null) {
						try {
							CommitResult ret = action.execute();
							if (ret != CommitResult.OK) {

								flush2();

								return ret;
							}
							// Every staged entry is encoded here, while commitLock is still held
							// and before buildCommit copies the entries into the batch.
							for (Map.Entry<BlockId, CacheEntry> pair : writeSet) {
								pair.getValue().getEncoded(getSwapBuffer());
							}
						} catch (OverLimitedException ex) {
							if (BoxSystem.performance.PrintEnable) {
								Diagnostics.log(
										ex.getClass().getSimpleName() + ":"
												+ ex.getMessage());
							}
							batch.label = ex.getMessage();
							flush2();
							return CommitResult.IndexConstraint;
						}
					}

					finishedAction = buildCommit(true, batch);

				} catch (Throwable ex) {
					owner.fatalError = ex;
					throw Errors.wrap(ex);
				} finally {
					owner.activeSession = null;
				}
			}
			releaseCommit(finishedAction);
			writeSet = null;
			return CommitResult.OK;
		}

		/**
		 * Repeats verification passes until a pass adds nothing new to writeSet. Each pass moves
		 * the entries into pending, marks them dirty and gives them to verifyFlushes, which may
		 * stage more entries. The keys collected along the way are attached to the layer, and the
		 * remaining writeSet entries join the batch.
		 */
		private Provider<ReplicationBatch> buildCommit(boolean builtin,
				final ReplicationBatch batch) {
			if (builtin) {
				if (writeSet.size() > 0) {
					for (Map.Entry<BlockId, CacheEntry> pair : writeSet) {
						batch.pages.putNew(pair.getKey(), pair.getValue());
					}
				}
			}
			ObjectList<BlockId> pendingKeys = new ObjectList<BlockId>();
			KeyValueMap<BlockId, CacheEntry> pending = new KeyValueMap<BlockId, CacheEntry>(
					writeSet);
			// writeSet is emptied so that entries staged by verifyFlushes during this pass stay
			// separate from the ones being checked.
			writeSet.clear();
			// Only the first pass of an abandoned session (not builtin) collects keys whose state
			// is Empty. Every other pass commits, and collects deleted keys (DefaultEntry).
			boolean first = builtin;
			while (pending.size() > 0) {
				for (Map.Entry<BlockId, CacheEntry> pair : pending) {
					pair.getValue().dirty = true;
					if (first) {
						if (pair.getValue() instanceof CacheEntry.DefaultEntry) {
							pendingKeys.add(pair.getKey());
						}
					} else {
						if (pair.getValue().state instanceof EntryState.Empty) {
							pendingKeys.add(pair.getKey());
						}
					}
				}
				owner.instance.getFreeBlocks().verifyFlushes(this, first, pending);
				first = true;

				// An entry that is Updated in this pass promotes a Pending entry for the same key
				// that verifyFlushes staged again.
				if (writeSet.size() > 0) {
					for (Map.Entry<BlockId, CacheEntry> pair : pending) {
						if (pair.getValue().state == EntryState.Updated) {
							CacheEntry old = writeSet.get(pair.getKey());
							if (old != null
									&& old.state == EntryState.Pending) {
								old.state = EntryState.Updated;
							}
						}
					}
				}

				// Example: pass one checks A and B, and verifyFlushes stages C. The next pending
				// set holds only C, because A and B are skipped as already dirty if staged again.
				pending.clear();
				if (writeSet.size() > 0) {
					for (Map.Entry<BlockId, CacheEntry> pair : writeSet) {
						if (pair.getValue().dirty == false) {
							pending.putNew(pair.getKey(), pair.getValue());
						}
					}
				}
			}
			// The layer's UndoAction later hands these keys to older layers, and finally back to
			// the free blocks once no older layer is left.
			layer.addKeys(pendingKeys);
			pendingKeys = null;
			owner.instance.getMetaStore().flush(this);

			// Whatever is in writeSet after the meta store flush is added to the batch as well.
			if (writeSet.size() > 0) {
				for (Map.Entry<BlockId, CacheEntry> pair : writeSet) {
					batch.pages.putNew(pair.getKey(), pair.getValue());
				}
			}

			// A non-replicated instance must end this step with an empty batch, otherwise
			// Errors.fail is called.
			if (!owner.instance.replicated) {
				if (batch.pages.size() > 0) {
					Errors.fail("!EMST");
				}
			}

			return prepareCommit(batch);
		}

		/**
		 * Sorts the batch entries by BlockId and publishes them through commitEntries under
		 * layerLock. It returns a Provider that completes the commit, or null when the batch has
		 * no pages.
		 */
		private Provider<ReplicationBatch> prepareCommit(
				final ReplicationBatch batch) {
			boolean keepBeforeImage = !owner.instance.replicated;
			writeSet.clear();
			ObjectList<Map.Entry<BlockId, CacheEntry>> inTransaction = new ObjectList<Map.Entry<BlockId, CacheEntry>>(
					64);
			if (batch.pages.size() > 0) {
				for (Map.Entry<BlockId, CacheEntry> pair : batch.pages) {
					if (owner.instance.replicated) {
						pair.getValue().getEncoded(getSwapBuffer());
					}
					inTransaction.add(pair);
				}
			}
			Comparer<Map.Entry<BlockId, CacheEntry>> comp = new Comparer<Map.Entry<BlockId, CacheEntry>>() {

				@Override
				public int compare(Map.Entry<BlockId, CacheEntry> o1,
						Map.Entry<BlockId, CacheEntry> o2) {
					return BlockId.comparator.compare(o1.getKey(), o2.getKey());
				}
			};
			inTransaction.sort(comp);
			// without replication, keep the cached page's bytes under the new entry before encoding it
			if (keepBeforeImage) {
				for (Map.Entry<BlockId, CacheEntry> pair : inTransaction) {
					CacheEntry orig = owner.pageCache.getPage(pair.getKey());
					{
						// Only the shorter length is copied. For example, 64 cached bytes into a
						// 32-byte new entry copies 32 bytes.
						int len = Math.min(orig.getBytes().length, pair
								.getValue().getBytes().length);
						ArrayUtil.copy(orig.getBytes(), 0, pair.getValue()
								.getBytes(), 0, len);
					}
					pair.getValue().getEncoded(null).writeTo(pair.getValue());
				}
			}
			if (batch.pages.size() > 0) {
				// Holding layerLock keeps rollLayer from replacing currentLayer while the overlay
				// is merged into it.
				synchronized (owner.layerLock) {
					owner.pageCache.commitEntries(batch, inTransaction, owner.currentLayer);
				}

				if (batch.hasSnapshot) {
					owner.instance.getColumnStore().rebuildIndex(this);
				}

			}

			if (batch.pages.size() > 0) {
				// When run, the Provider swaps every root batch queued so far into the swap store,
				// unless an earlier completion already marked this batch dirty. Plain batches with
				// the same DestAddress are merged in runs. A snapshot batch, a MAX_VALUE
				// DestAddress or a tagged peer first flushes the current run and is then swapped
				// in alone.
				return owner.pendingTable.sequenced(new Provider() {

					public ReplicationBatch complete() {

						synchronized (owner.shutdownLock) {
							if (batch.dirty) {
								return batch;
							}
							if (owner.fatalError != null) {
								throw Errors.wrap(owner.fatalError);
							}
							try {
								ReplicationBatch[] remove = owner.pageCache
										.getRoots();

								// consecutive plain batches to the same destination are merged before swapping in
								ObjectList<ReplicationBatch> toMerge = new ObjectList<ReplicationBatch>();
								// Example: roots A(dest 1), B(dest 1), C(snapshot), D(dest 2)
								// produce swapIn(merge of A and B), then swapIn(C), and after the
								// loop swapIn(merge of D alone).
								for (ReplicationBatch rb : remove) {
									if (rb.hasSnapshot
											|| rb.peer.DestAddress == Long.MAX_VALUE
											|| rb.peer.Tag != null) {
										if (toMerge.size() > 0) {
											ReplicationBatch tr = ReplicationBatch
													.merge(toMerge
															.toTypedArray(ReplicationBatch.class));

											owner.pageCache.getSwapStore()
													.swapIn(tr);
											toMerge.clear();
										}
										owner.pageCache.getSwapStore().swapIn(
												rb);
										continue;
									}
									if (toMerge.size() > 0) {
										ReplicationBatch last = toMerge
												.get(toMerge.size() - 1);
										if (rb.peer.DestAddress != last.peer.DestAddress) {
											ReplicationBatch tr = ReplicationBatch
													.merge(toMerge
															.toTypedArray(ReplicationBatch.class));
											owner.pageCache.getSwapStore()
													.swapIn(tr);
											toMerge.clear();
											toMerge.add(rb);
										} else {
											toMerge.add(rb);
										}
									} else {
										toMerge.add(rb);
									}
								}
								if (toMerge.size() > 0) {

									ReplicationBatch tr = ReplicationBatch
											.merge(toMerge
													.toTypedArray(ReplicationBatch.class));
									owner.pageCache.getSwapStore().swapIn(tr);
								}

								// Only the roots captured above are removed, and batches queued in
								// the meantime wait for a later completion. Marking the removed
								// batches dirty makes their own completions return at once.
								owner.pageCache.removeRoots(remove);
								owner.rollLayer();

								for (ReplicationBatch r : remove) {
									r.dirty = true;
								}

								return batch;
							} catch (Throwable ex) {
								owner.fatalError = ex;
								throw Errors.wrap(ex);
							}
						}
					}

					@Override
					public Object provide() {
						return complete();
					}
				});
			}
			return null;
		}

		/**
		 * The length is rounded with roundUp32 before a block is taken. A reused block starts as
		 * Pending and a fresh key as Allocated; in both cases the entry is staged under its id.
		 */
		public final CacheEntry createRecord(int length, PageLoader val) {
			length = SequenceCounters.roundUp32(length);
			EntryState state = EntryState.Pending;
			BlockId id = owner.instance.getFreeBlocks().takeBlock(length);
			// An empty key from the free blocks means nothing was reusable. A fresh key is then drawn
			// until the swap store accepts it.
			if (id.isEmpty()) {
				state = EntryState.Allocated;
				do {
					id = owner.instance.getMetaStore().keyFor(length);
				} while (!owner.pageCache.getSwapStore().accepts(id));

			}
			CacheEntry page = new CacheEntry(id, val);
			page.state = state;
			writeSet.putNew(id, page);
			return page;
		}

		/**
		 * Any staged entry is replaced by a DefaultEntry that keeps the old state, so that
		 * buildCommit collects the key as deleted. Deleting a key twice calls Errors.fail.
		 */
		public final void markDeleted(BlockId key) {

			EntryState state = EntryState.None;
			CacheEntry old = writeSet.get(key);
			if (old != null) {
				if (old instanceof CacheEntry.DefaultEntry) {
					Errors.fail();
				}
				state = old.state;
			}

			CacheEntry entry = new CacheEntry.DefaultEntry(key);
			entry.state = state;
			writeSet.put(key, entry);
		}

		/**
		 * An entry that is already staged keeps its state and only gets the new value. Otherwise a
		 * new entry is staged as Added.
		 */
		public final void updateRecord(BlockId key, PageLoader val) {
			CacheEntry old = writeSet.get(key);
			if (old != null) {
				old.setValue(val);
			} else {
				CacheEntry page = new CacheEntry(key, val);
				page.state = EntryState.Added;
				writeSet.putNew(key, page);
			}
		}

		/**
		 * Lookup order is writeSet first. After that, the session that is currently committing
		 * reads the live page cache, and any other session reads its retained layer, whose overlay
		 * entries take precedence over cache pages.
		 */
		public final CacheEntry getRecord(BlockId key) {
			CacheEntry page;
			if (writeSet.size() > 0) {
				page = writeSet.get(key);
				if (page != null) {
					return page;
				}
			}
			if (owner.activeSession == this) {
				page = owner.pageCache.getPage(key);
			} else {
				page = layer.findRecord(key);
			}
			return page;
		}

	}

	/**
	 * Running the completion is what swaps queued batches in and rolls the layer. A null action
	 * means the batch was empty.
	 */
	private static void releaseCommit(
			Provider<ReplicationBatch> finishedAction) {

		if (finishedAction != null) {
			finishedAction.provide();
		}

	}

	/**
	 * Reference-counted node in a chain of layers from newest to oldest. Its overlay holds entries
	 * for keys committed while this layer or a newer one was current. findRecord prefers those
	 * entries over the page cache, and containsKey uses them for conflict checks.
	 */
	final class CacheLayer {
		CacheLayer parent;
		CacheManager owner;
		ObjectList<BlockId> pendingKeys;

		public CacheLayer(CacheLayer parent, CacheManager instance) {
			this.parent = parent;
			this.owner = instance;
			// The UndoAction belongs to this new layer. When the parent's count reaches zero, the
			// action relinks this layer past it.
			if (parent != null) {
				parent.undo = new UndoAction();
			}
		}

		private volatile KeyValueMap<BlockId, CacheEntry> overlay = null;
		private AtomicInteger refCount = new AtomicInteger(0);
		public Command undo;

		public final int retain() {
			return refCount.incrementAndGet();
		}

		/**
		 * At zero the layer runs undo and clears its references. Going below zero calls
		 * Errors.fail.
		 */
		public final void release() {
			int rc = refCount.decrementAndGet();
			if (rc < 0) {
				Errors.fail();
			}
			if (rc == 0) {
				if (undo != null) {
					undo.Exe();
				}

				owner = null;
				parent = null;
				undo = null;
				overlay = null;
				pendingKeys = null;
			}
		}

		private final class UndoAction extends Command {
			@Override
			public void Exe() {
				// Splices the released parent out of the chain and passes its freed keys to the
				// next older layer. With no older layer left, the keys go back to the free blocks.
				CacheLayer c = parent;
				parent = parent.parent;
				if (parent != null) {
					parent.undo = this;
					parent.addKeys(c.pendingKeys);
				} else {
					if (c.pendingKeys != null) {
						owner.instance.getFreeBlocks().returnBlocks(c.pendingKeys);
					}
				}
			}
		}

		public final void addKeys(ObjectList<BlockId> clearKeys) {
			synchronized (this) {
				if (clearKeys != null && clearKeys.size() > 0) {
					if (pendingKeys == null) {
						pendingKeys = new ObjectList<BlockId>();
					}
					pendingKeys.addAll(clearKeys);
				}
			}
		}

		public final CacheEntry findRecord(BlockId key) {
			CacheEntry page = owner.pageCache.getPage(key);
			if (overlay != null) {
				CacheEntry update = overlay.get(key);
				if (update != null) {
					page = update;
				}
			}
			return page;
		}

		/**
		 * A new map is built instead of changing the volatile overlay in place, so concurrent
		 * readers see either the old map or the new one. Entries that already exist win over the
		 * update.
		 */
		public final void mergeOverlay(KeyValueMap<BlockId, CacheEntry> update) {
			if (update == null || update.size() <= 0) {
				return;
			}
			KeyValueMap<BlockId, CacheEntry> tmp = new KeyValueMap<BlockId, CacheEntry>(
					(overlay == null ? update.size() : update.size()
							+ overlay.size()) * 2);

			if (overlay != null) {
				for (Map.Entry<BlockId, CacheEntry> pair : overlay) {
					tmp.putNew(pair.getKey(), pair.getValue());
				}
			}

			// only entries new to this layer are passed on to the parent
			KeyValueMap<BlockId, CacheEntry> parentUpdate = new KeyValueMap<BlockId, CacheEntry>(
					update.size());
			// Example: overlay {A} with update {A, B} yields overlay {A, B} and passes {B} to the
			// parent.
			for (Map.Entry<BlockId, CacheEntry> pair : update) {
				if (tmp.containsKey(pair.getKey()) == false) {
					tmp.putNew(pair.getKey(), pair.getValue());
					parentUpdate.putNew(pair.getKey(), pair.getValue());
				}
			}

			overlay = tmp;
			if (parent != null) {
				parent.mergeOverlay(parentUpdate);
			}

		}

		public final boolean containsKey(BlockId key) {
			if (overlay == null) {
				return false;
			}
			return overlay.containsKey(key);
		}
	}

}
