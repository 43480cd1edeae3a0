/*
 * Shared page cache. A WriteCache holds loaded and committed entries, and misses are read from the
 * swap store's units into fresh entries. Committed batches wait in roots until a completion
 * removes them. acquire and release calls on cacheTable come in pairs: one per queued batch in
 * commitEntries and removeRoots, and one around each miss in getPage.
 */
package zalsaTix.bytecodes;

import java.util.Map;

public final class PageCache implements Releasable {

	private SwapStore swapStore;
	private SwapUnit[] segments;

	private WriteCache cacheTable;
	private volatile ReplicationBatch[] roots;
	private final boolean swapEnabled;

	public PageCache(SwapStore swap, long max, boolean swapMemory) {
		this.swapEnabled = swapMemory;
		this.roots = new ReplicationBatch[0];

		this.swapStore = swap;
		this.segments = swap.units();
		this.cacheTable = new WriteCache(max);
		cacheTable.setSwapReportKey("DatabaseConfig.CacheLength");
	}

	@Override
	public void flush() {
		swapStore = Detacher.detach(swapStore);
		segments = null;
		cacheTable = null;
		roots = null;
	}

	public final ReplicationBatch[] getRoots() {
		return roots;
	}

	public final SwapStore getSwapStore() {
		return swapStore;
	}

	/**
	 * A negative lsb fails. Otherwise the PageWriter constructor allocates key.lsb bytes, and
	 * readPage fills them.
	 */
	private CacheEntry loadNew(BlockId key) {
		if (key.lsb < 0) {
			return Errors.fail();
		}
		CacheEntry entry = new CacheEntry(key, (PageWriter) null);
		entry = readPage(entry);
		return entry;
	}

	public final CacheEntry readPage(CacheEntry entry) {
		BlockId key = entry.getId();
		SwapUnit unit = segments[nextSegment()];
		// Each read locks its unit, so two callers landing on the same segment take turns.
		synchronized (unit) {
			unit.read(key.msb, entry.getBytes(), 0, key.lsb);
		}
		entry.compressed = swapEnabled;
		return entry;
	}

	/**
	 * Round-robin over the units using a byte counter. With three units, cursor 5 becomes 6 and
	 * picks unit 0. Past 127 the counter wraps negative and is reset to 0.
	 */
	private int nextSegment() {
		cursor++;
		if (cursor < 0) {
			cursor = 0;
		}

		byte i = cursor;
		if (i < 0) {
			i = 0;
		}
		i %= segments.length;
		return i;
	}

	private volatile byte cursor = 0;

	public final void commitEntries(ReplicationBatch request,
			ObjectList<Map.Entry<BlockId, CacheEntry>> newInstances,
			CacheManager.CacheLayer layer) {
		KeyValueMap<BlockId, CacheEntry> update = new KeyValueMap<BlockId, CacheEntry>(
				newInstances.size() + 1);
		synchronized (cacheTable) {
			for (Map.Entry<BlockId, CacheEntry> pair : newInstances) {

				CacheEntry p;
				if (pair.getValue().state instanceof EntryState.Empty) {
					p = new CacheEntry.EmptyEntry(pair.getKey());
				} else {
					p = getPage(pair.getKey());
				}
				p.state = EntryState.Loaded;
				update.putNew(pair.getKey(), p);
			}
			layer.mergeOverlay(update);
			// One acquire per queued request, matched by release(sub.length) in removeRoots.
			cacheTable.acquire();
			roots = ArrayUtils.concat(roots,
					new ReplicationBatch[] { request });
			for (Map.Entry<BlockId, CacheEntry> pair : newInstances) {
				cacheTable.addToWrite(pair.getKey(), pair.getValue());
			}
		}
	}

	/**
	 * sub must match the first elements of roots one by one, otherwise Errors.fail is called.
	 */
	public final void removeRoots(ReplicationBatch[] sub) {

		for (int i = 0; i < sub.length; i++) {
			if (sub[i] != roots[i]) {
				Errors.fail();
			}
		}

		synchronized (cacheTable) {
			roots = ArrayUtils.skip(roots, sub.length);
			cacheTable.release(sub.length);
		}
	}

	/**
	 * On a miss, the read from the swap unit happens outside the cacheTable lock, bracketed by
	 * acquire and release(1). The loaded entry is marked Empty and stored through getOrPut, and
	 * the entry getOrPut returns is the one given back.
	 */
	public final CacheEntry getPage(BlockId key) {
		CacheEntry page = null;
		synchronized (cacheTable) {
			page = cacheTable.get(key);
			if (page != null) {
				return page;
			}
			cacheTable.acquire();
		}

		page = loadNew(key);

		synchronized (cacheTable) {
			page.state = EntryState.Empty;
			page = cacheTable.getOrPut(key, page);
			cacheTable.release(1);
		}
		return page;
	}

}
