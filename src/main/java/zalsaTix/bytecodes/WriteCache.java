/*
 * Caches blocks in two generations: writeCache holds current entries and readCache the previous
 * ones, with get moving a read hit into writeCache. bytes sums the lsb of each newly added id, and
 * when release brings pending to zero with bytes past threshold the generations rotate, dropping
 * entries left only in readCache.
 */
package zalsaTix.bytecodes;

import java.util.concurrent.atomic.AtomicInteger;

public final class WriteCache
{
	AtomicInteger pending;
	KeyValueMap<BlockId, CacheEntry> readCache;
	KeyValueMap<BlockId, CacheEntry> writeCache;
	private final long threshold;
	private long bytes;
	String swapReportKey;

	public WriteCache(long maxBytes)
	{
		// threshold is half of maxBytes, at least 1: 1000 gives 500 and 1 gives 1; cacheSwapped
		// reports threshold * 2, so 1001 shows as 1000.
		long half = maxBytes / 2;
		if (half < 1)
		{
			half = 1;
		}
		this.threshold = half;
		this.bytes = 0;
		this.readCache = new KeyValueMap<BlockId, CacheEntry>(1024);
		this.writeCache = new KeyValueMap<BlockId, CacheEntry>(1024);
		this.pending = new AtomicInteger(0);
	}

	public final void acquire()
	{
		pending.incrementAndGet();
	}

	public final void release(int c)
	{
		// One release can undo several acquires by passing their count.
		pending.addAndGet(0 - c);
		flushIfNeeded();
	}

	public final CacheEntry getOrPut(BlockId id, CacheEntry buffer)
	{
		CacheEntry b = writeCache.get(id);
		if (b != null)
		{
			return b;
		}
		return addToWrite(id, buffer);
	}

	public final CacheEntry addToWrite(BlockId id, CacheEntry buffer)
	{
		// Bytes are counted only when the id was absent; replacing an entry adds nothing.
		if (null == writeCache.put(id, buffer))
		{
			bytes += id.lsb;
		}
		return buffer;
	}

	public final CacheEntry get(BlockId id)
	{
		CacheEntry b = writeCache.get(id);
		if (b != null)
		{
			return b;
		}
		b = readCache.get(id);
		if (b != null)
		{
			return addToWrite(id, b);
		}
		return null;
	}

	// once nothing is pending and the threshold is passed, the write cache becomes the read cache
	private void flushIfNeeded()
	{
		if (pending.get() != 0)
		{
			return;
		}
		if (bytes > threshold)
		{
			String e = swapReportKey;
			if (e != null)
			{
				// The swap is reported once per setSwapReportKey call.
				Diagnostics.events.cacheSwapped(e, threshold * 2, bytes);
				swapReportKey = null;
			}
			readCache = writeCache;
			writeCache = new KeyValueMap<BlockId, CacheEntry>(Math.abs(readCache.size() * 2));
			bytes = 0;
		}
	}

	public final void setSwapReportKey(String key)
	{
		swapReportKey = key;
	}
}
