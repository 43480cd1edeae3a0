/*
 * Keeps byte arrays as records in a CacheManager.Session. put and insert create records,
 * writeBytes, write and update replace a record's bytes, and applyPatches overlays segments and
 * stores a pre-encoded writer alongside the patched bytes. Reads go through getPage, which has the
 * session build a BytePage with BytePageFactory. Every serializing method reuses the session's
 * swap buffer after seek(0), so a result must be copied out before the next such call; put and
 * writeBytes make that copy. When a page is written out it emits at most id.lsb bytes at position
 * id.msb.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.Local;

/**
 * Stores byte pages in a PageFile by BlockId. Here id.msb is used as a position and id.lsb as
 * the slot capacity in bytes.
 */
public final class PageStore {
	final CacheManager.Session store;

	public static PageStore of(CacheManager.Session m) {
		return new PageStore(m);
	}

	/**
	 * The buffer contents are copied so the page does not share the buffer's array. BytePage.load
	 * never reads its buffer argument, so passing null is harmless.
	 */
	public static PageWriter decode(CacheEntry handle, BinaryBuffer buffer) {
		byte[] bts = new byte[buffer.size()];// clone
		ArrayUtil.copy(buffer.toByteArray(), 0, bts, 0, bts.length);
		return new BytePage(bts).load(handle, null);
	}

	public static class BytePage implements PageLoader {
		private byte[] Data;
		public Local local;
		public Object[] attachments;

		public BytePage(byte[] v) {
			this.Data = v;
		}

		public byte[] getData() {
			return Data;
		}

		public static class BytePageFactory implements PageFactory {

			@Override
			public PageLoader create(CacheEntry handle) {
				return new BytePage(handle.getBytes());
			}

			public static final BytePageFactory INSTANCE = new BytePageFactory();
		}

		static final class BytePageWriter implements PageWriter {
			BytePage page;
			BlockId id;

			public BytePageWriter(BytePage page, BlockId id) {
				this.page = page;
				this.id = id;
			}

			@Override
			public void writeTo(ByteSink writer) {
				// Output is cut to the slot capacity. For example, 100 data bytes with lsb 64
				// write only the first 64 bytes at offset msb.
				int size = Math.min(this.page.Data.length, this.id.lsb);
				writer.write(id.msb, this.page.Data, 0, size);
			}
		};

		@Override
		public PageWriter load(CacheEntry handle, BinaryBuffer buffer) {
			return new BytePageWriter(this, handle.getId());
		}
	}

	/**
	 * Reads still see the full patched bytes through getData, but load hands out the writer given
	 * at construction instead of a writer over those bytes.
	 */
	static final class CachedBytePage extends BytePage {
		private PageWriter writer;

		public CachedBytePage(byte[] v, PageWriter encoded) {
			super(v);
			this.writer = encoded;
		}

		@Override
		public PageWriter load(CacheEntry handle, BinaryBuffer buffer) {
			return this.writer;
		}
	}

	public PageStore(CacheManager.Session mind) {
		this.store = mind;
	}

	/**
	 * poolSize becomes the record capacity and must be at least count. A null array reserves the
	 * capacity with a writer that writes nothing. Otherwise only bytes[offset, offset+count) are
	 * copied, so the caller may reuse its array afterwards.
	 */
	public final BlockId put(int poolSize, byte[] bts, int offset, int count) {
		if (count > poolSize) {
			Errors.fail();
		}
		if (bts == null) {
			return this.store.createRecord(poolSize, ConstantLoader.EMPTY).getId();
		}
		byte[] copy = new byte[count];
		ArrayUtil.copy(bts, offset, copy, 0, copy.length);
		return this.store.createRecord(poolSize, new BytePage(copy)).getId();
	}

	public final void writeBytes(BlockId id, byte[] bts, int offset,
			int count) {
		// The replacement bytes must fit the capacity stored in id.lsb.
		if (count > id.lsb) {
			Errors.fail();
		}
		byte[] copy = new byte[count];
		ArrayUtil.copy(bts, offset, copy, 0, copy.length);
		this.store.updateRecord(id, new BytePage(copy));
	}

	public final void applyPatches(BlockId id, ItemList<Segments.Segment> patches) {
		// The current bytes are resized to the slot capacity so that patch offsets inside the slot
		// land inside the array. The patches are then copied over it in list order, so a later
		// patch overwrites an earlier one where they overlap.
		byte[] bts = ArrayUtil.resize(readBytes(id), id.lsb);

		for (Segments.Segment wp : patches) {
			ArrayUtil.copy(wp.data, 0, bts, wp.offset, wp.data.length);
		}

		// DiffWriter encodes into the shared swap buffer, so the buffer is rewound first.
		BinaryBuffer buffer = this.store.getSwapBuffer();
		buffer.seek(0);
		PageWriter patchPage = DiffWriter.applyPatch(id, patches, buffer);
		// write as encoded
		CachedBytePage wp = new CachedBytePage(bts, patchPage);
		this.store.updateRecord(id, wp);
	}

	public final void remove(BlockId id) {
		this.store.markDeleted(id);
	}

	public final BytePage getPage(BlockId id) {
		// The record's value is built with BytePageFactory from the entry's bytes. The cast
		// requires the value to be a BytePage; a CachedBytePage also qualifies.
		return (BytePage) this.store.getRecord(id).loadValue(
				BytePage.BytePageFactory.INSTANCE);
	}

	public final byte[] readBytes(BlockId id) {
		return getPage(id).getData();
	}

	public final byte[] readBytesOf(BlockId id) {
		return readBytes(id);
	}

	/**
	 * Deserializes from a new buffer over the stored array, so the shared swap buffer is not
	 * touched.
	 */
	public final <V> V read(BlockId id, Serializer<V> serializer) {
		return serializer.read(new BinaryBuffer(readBytes(id)));
	}

	public final <V> BlockId insert(V obj, Serializer<V> serializer,
			SerializeOption buildType, int minRegister) {

		BinaryBuffer buffer = store.getSwapBuffer();
		buffer.seek(0);
		BinaryWriter writer = buffer;
		serializer.write(writer, obj, buildType);

		// With minRegister > 0 the capacity is the larger of minRegister and the length: 256 and
		// 100 give 256, and 50 and 100 give 100. Otherwise the length goes through
		// roundUpPow2Min64.
		int size = writer.size();
		if (minRegister > 0) {
			if (minRegister > size) {
				size = minRegister;
			}
		} else {
			size = SequenceCounters.roundUpPow2Min64(size);
		}

		// The record capacity is size, but only the serialized bytes are stored.
		return this.put(size, writer.toByteArray(), 0, writer.size());
	}

	public final <V> void write(BlockId id, V obj, Serializer<V> serializer) {
		if (id.isEmpty()) {
			Errors.fail();
		}

		BinaryBuffer buffer = store.getSwapBuffer();
		buffer.seek(0);
		BinaryWriter writer = buffer;
		serializer.write(writer, obj);
		// An oversized result is reported first; writeBytes then reaches Errors.fail because the
		// count exceeds id.lsb.
		if (writer.size() > id.lsb) {
			Diagnostics.SizeReporter.report(id.lsb, writer.size());
		}

		this.writeBytes(id, writer.toByteArray(), 0, writer.size());
	}

	public final <V> BlockId update(BlockId id, V obj,
			Serializer<V> serializer, SerializeOption buildType) {
		if (id.isEmpty()) {
			return Errors.fail();
		}

		BinaryBuffer buffer = store.getSwapBuffer();
		buffer.seek(0);
		BinaryWriter writer = buffer;
		serializer.write(writer, obj, buildType);

		// If the new bytes fit the existing slot, the same id is returned. Otherwise the old
		// record is marked deleted and a new one is created with a new capacity, so callers must
		// keep the returned id.
		if (writer.size() <= id.lsb) {
			this.writeBytes(id, writer.toByteArray(), 0, writer.size());
			return id;
		}
		this.remove(id);

		int size = SequenceCounters.roundUpPow2Min64(writer.size());
		return this.put(size, writer.toByteArray(), 0, writer.size());
	}
}
