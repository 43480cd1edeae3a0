/*
 * Keeps reusable free blocks in memory, one stack per block length, and works with a stored tree
 * rooted at currentId. initPools must run before takeBlock or returnBlocks, since both lock on
 * freePools; loadFreeBlocks does this, then scans the tree and pushes every stored id into the
 * pools. verifyFlushes updates the same tree from entries being flushed, once before and once
 * after a write.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;

import java.util.Map;
import java.util.Stack;

public final class FreeBlockPool
{
	/**
	 * Keys compare and hash by length only; lengths 0 to 36 all hash to 0, while equals still
	 * separates them.
	 */
	private static final class PoolKey
	{

		final int size;

		public PoolKey(int size)
		{
			this.size = size;
		}

		@Override
		public boolean equals(Object value)
		{
			return this.size == ((PoolKey) value).size;
		}

		@Override
		public int hashCode()
		{
			return size / 37;
		}
	}

	private KeyValueMap<PoolKey, Stack<BlockId>> freePools;

	public BlockId takeBlock(int len)
	{
		synchronized (freePools)
		{
			// Only an exact length match is reused, last returned first; with no match the caller
			// gets ZERO, which isEmpty reports as true.
			Stack<BlockId> rs = freePools.get(new PoolKey(len));
			if (rs != null && !rs.isEmpty())
			{
				return rs.pop();
			}
		}
		return BlockId.ZERO;
	}

	public long returnBlocks(Enumerable<BlockId> enumerableFreeIds)
	{
		long count = 0;

		if (enumerableFreeIds == null)
		{
			return count;
		}
		// An empty ObjectList returns 0 without taking the lock.
		if (enumerableFreeIds instanceof ObjectList)
		{
			if (((ObjectList<BlockId>) enumerableFreeIds).size() == 0)
			{
				return count;
			}
		}
		synchronized (freePools)
		{
			for (BlockId id : IterableAdapter.wrap(enumerableFreeIds))
			{
				count++;
				// Stacks are keyed by lsb, the block length, and each id is counted and pushed
				// even if it is already pooled.
				Stack<BlockId> rs = freePools.get(new PoolKey(id.lsb));
				if (rs == null)
				{
					rs = new Stack<BlockId>();
					freePools.putNew(new PoolKey(id.lsb), rs);
				}
				rs.push(id);
			}
		}
		return count;
	}

	public void verifyFlushes(CacheManager.Session session, boolean before, KeyValueMap<BlockId, CacheEntry> flushes)
	{
		if (flushes == null || flushes.size() <= 0)
		{
			return;
		}

		Handle<BlockId> tree = QueryFactory.createHandle(QueryFactory.createInfo(session).openWritable(), currentId, BlockId.comparator);

		for (Map.Entry<BlockId, CacheEntry> entry : flushes)
		{
			// When before is true, pending-free entries must already be in the tree (else FP1) and
			// are removed and marked FREED, then DefaultEntry values are inserted; otherwise only
			// PENDING_ADD entries are inserted.
			if (before)
			{
				if (entry.getValue().state == EntryState.PENDING_FREE)
				{
					OptionalResult<BlockId> r = tree.remove(entry.getKey());
					if (!r.present)
					{
						Errors.fail("FP1");
					}
					entry.getValue().state = EntryState.FREED;
				}

				if (entry.getValue() instanceof CacheEntry.DefaultEntry)
				{
					CommitResult res = tree.insert(entry.getKey());
					if (res != CommitResult.OK)
					{
						Errors.fail("FP2 " + res);
					}
				}
			}
			else
			{
				if (entry.getValue().state == EntryState.PENDING_ADD)
				{
					CommitResult res = tree.insert(entry.getKey());
					if (res != CommitResult.OK)
					{
						Errors.fail("FP3");
					}
				}
			}
		}
	}

	private BlockId currentId = BlockId.ZERO;

	public BlockId loadId(CacheManager.Session session)
	{
		currentId = BlockId.fromRef(QueryFactory.createInfo(session).openWritable().block());
		return currentId;
	}

	public void initPools()
	{
		this.freePools = new KeyValueMap<PoolKey, Stack<BlockId>>(67);
	}

	public long loadFreeBlocks(CacheManager.Session session, BlockId currentId)
	{
		initPools();
		this.currentId = currentId;
		Handle<BlockId> tree = QueryFactory.createHandle(QueryFactory.createInfo(session).openReadOnly(), this.currentId, null);
		return returnBlocks(tree.scan(false));
	}
}
