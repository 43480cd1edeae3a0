/*
 * Writes a batch of flushed cache entries to an IBStream: each entry's encoded page is captured
 * and cleared, the pages are sorted by start position, the stream is grown to cover the highest
 * one, and each page is written between BeginWrite and EndWrite before a final Flush. Pages write
 * through this object's own write method, which forwards to the stream. length caches the stream
 * size read at construction and only grows.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IO.IBStream;
import zalsaTix.LocalServer.IO.IPartitionStream;

import java.util.Map;

public final class PartitionStreamWriter implements ByteSink, Releasable
{

	IBStream stream;
	IPartitionStream partitionStream;
	long length;
	final int growth;
	final boolean partitioned;

	public PartitionStreamWriter(IBStream stream, int growth)
	{
		this.stream = stream;
		this.growth = growth;
		this.length = stream.Length();
		this.partitioned = stream instanceof IPartitionStream;
		if (partitioned)
		{
			partitionStream = (IPartitionStream) stream;
		}
	}

	public boolean suitable(BlockId id)
	{
		if (partitioned)
		{
			return partitionStream.Suitable(id.msb, id.lsb);
		}
		else
		{
			return true;
		}
	}

	public IBStream getStream()
	{
		return stream;
	}

	@Override
	public void flush()
	{
		stream = Detacher.detach(stream);
	}

	private void ensureLength(long len)
	{
		// Grows only when the needed end reaches the cached length: with length 1000 and growth
		// 256, an end of 1000 sets length to 1256; a growth of 0 never grows.
		if (len >= length && growth > 0)
		{
			length = len + growth;
			stream.SetLength(length);
		}
	}
	private static Comparer<KeyedValue<BlockId, PageWriter>> comparator = new Comparer<KeyedValue<BlockId, PageWriter>>() {

		@Override
		public int compare(KeyedValue<BlockId, PageWriter> o1, KeyedValue<BlockId, PageWriter> o2)
		{
			return Comparer.compareLong(o1.key().msb, o2.key().msb);
		}
	};

	public void flushEntries(KeyValueMap<BlockId, CacheEntry> flushes)
	{
		int size = flushes.size();
		// An empty map writes nothing and skips Flush.
		if (size > 0)
		{
			ObjectList<KeyedValue<BlockId, PageWriter>> list = new ObjectList<KeyedValue<BlockId, PageWriter>>(size);
			for (Map.Entry<BlockId, CacheEntry> entry : flushes)
			{
				list.add(new KeyedValue<BlockId, PageWriter>(entry.getKey(), entry.getValue().getEncoded(null)));
				entry.getValue().clearEncoded();
			}
			list.sort(comparator);

			BlockId hi = list.get(list.size() - 1).key();
			// grow the stream to cover the last block before writing
			ensureLength(hi.msb + hi.lsb);
			for (KeyedValue<BlockId, PageWriter> pair : list)
			{
				stream.BeginWrite(pair.key().msb, pair.key().lsb);
				pair.value().writeTo(this);
				stream.EndWrite();
			}
			stream.Flush();
			Object pending = null;
		}
	}

	@Override
	public void write(long pos, byte[] data, int offset, int length)
	{
		stream.Write(pos, data, offset, length);
	}
}
