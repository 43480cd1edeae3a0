/*
 * Holds one replication unit, made of page writes keyed by BlockId, an optional entity change log,
 * a source peer and a snapshot flag, and converts it to and from a framed binary form. The frame
 * is an int total length, a header UUID, the peer, the snapshot flag, the pages, the peer ID, then
 * an entity section and the peer ID again. serialize writes a placeholder length and back-patches
 * it at the end. fromBytes checks the length, the header and each peer-ID marker, and returns null
 * on any mismatch. BatchMerger folds several batches into one, keeping the peer and snapshot data
 * of the last batch and layering page bytes so that later batches take precedence.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.LocalServer.VEntity;

import java.util.Map;
import java.util.UUID;

public final class ReplicationBatch {

	/**
	 * Written right after the length; fromBytes rejects any input whose second field differs.
	 */
	static final UUID HeaderID = UUID
			.fromString("A2422CCC-B2B3-4CEE-A47F-E808358DCF49");

	public ReplicationBatch(Socket peer) {
		this.hasSnapshot = false;
		this.peer = peer;
	}

	public String label = null;

	public volatile boolean dirty = false;

	/**
	 * When set, serialize copies these bytes verbatim. fromBytes keeps its input here, and
	 * mergeBatches clears it on merged results.
	 */
	public byte[] raw;
	public Socket peer;

	public boolean hasSnapshot;
	public PairMap<BlockId, CacheEntry> pages = new PairMap<BlockId, CacheEntry>();

	public ItemList<VEntity<Object, BlockId>> entities = null;

	public void addEntity(String table, ActionType t, EntityArgs arg) {
		if (entities == null) {
			entities = new ItemList<VEntity<Object, BlockId>>();
		}
		VEntity<Object, BlockId> entity = new VEntity<Object, BlockId>();
		entity.TableName = table;
		entity.ActionType = t;
		entity.Key = arg.getValue();
		entity.Value = arg.getInfo();
		entities.add(entity);
	}

	private static final ObjectSerializer<Socket> socketCodec = SocketSerializer.INSTANCE;

	public static ReplicationBatch fromBytes(byte[] input, boolean entityLog) {
		// The peer is a placeholder until the socket is decoded from the input.
		ReplicationBatch batch = new ReplicationBatch(Socket.Empty());
		batch.raw = input;
		// The leading int must equal the whole array length, which is the value serialize
		// back-patches, or the method returns null.
		BinaryBuffer bs = new BinaryBuffer(input);

		// size
		if (bs.readInt() != input.length) {
			return null;
		}

		UUID uuid = bs.readUUID();
		// header
		if (!HeaderID.equals(uuid)) {
			return null;
		}

		batch.peer = socketCodec.read(bs);

		batch.hasSnapshot = bs.readBoolean();

		readPages(bs, batch.pages);

		// The peer ID after the pages acts as a section marker and must match the decoded peer.
		uuid = bs.readUUID();
		if (!uuid.equals(batch.peer.ID)) {
			return null;
		}

		// entities
		if (entityLog) {
			// A true flag means the writer had no entity list, so the count and the entities
			// follow only when the flag is false.
			if (!bs.readFlag()) {
				int count = bs.readInt();
				// Negative counts and counts larger than the bytes left are rejected before
				// allocation. For example, with 50 bytes remaining, a count of 1000 returns null.
				if (count < 0 || count > input.length - bs.getPosition()) {
					return null;
				}
				batch.entities = new ItemList<VEntity<Object, BlockId>>();
				for (int i = 0; i < count; i++) {
					VEntity<Object, BlockId> entity = EntityCodec
							.readEntity(bs);
					batch.entities.add(entity);
				}
			}
			// When entityLog is false, the entity section and its closing marker are not read at
			// all.
			uuid = bs.readUUID();
			// end
			if (!uuid.equals(batch.peer.ID)) {
				return null;
			}
		}

		return batch;
	}

	public void serialize(BinaryBuffer buffer) {
		BinaryBuffer bs = buffer;
		bs.seek(0);
		// use exists
		if (this.raw != null) {
			// The cached raw bytes take priority, so pages or entities changed after fromBytes are
			// not reflected.
			bs.writeBytes(this.raw);
			return;
		}
		// size
		bs.writeInt(-1);
		// id
		bs.writeUUID(HeaderID);
		// peer
		socketCodec.write(bs, peer);

		// Field order must match fromBytes exactly: peer, flag, pages, then peer.ID.
		bs.writeBoolean(this.hasSnapshot);

		writePages(pages, bs);

		bs.writeUUID(peer.ID);

		// Writes a flag that is true for a null list. fromBytes reads a count and the entities
		// only when the flag is false.
		if (!bs.writeFlag(entities == null)) {
			bs.writeInt(entities.size());
			for (VEntity<Object, BlockId> e : entities) {
				EntityCodec.writeEntity(e, bs);
			}
		}
		bs.writeUUID(peer.ID);

		// end
		int size = bs.size();
		// Overwrites the -1 placeholder at offset 0 with the final length, then seeks back to the
		// end. For example, a 300-byte batch starts with the int 300.
		bs.seek(0);
		bs.writeInt(size);
		bs.seek(size);
	}

	/**
	 * For each page this writes its BlockId key, then each segment as a long id, an int count and
	 * the bytes, then a long -1. The list closes with BlockId.ZERO, and readPages stops at the
	 * first range whose isEmpty is true.
	 */
	public static void writePages(PairMap<BlockId, CacheEntry> pages,
			BinaryWriter writer) {
		WriterSink sink = new WriterSink(writer);
		for (Map.Entry<BlockId, CacheEntry> entry : pages) {
			writer.writeRange(entry.getKey()); // first
			entry.getValue().getEncoded(null).writeTo(sink); // writers
			writer.writeLong(-1); // end
		}
		writer.writeRange(BlockId.ZERO); // end
	}

	public static void readPages(BinaryReader reader,
			PairMap<BlockId, CacheEntry> pages) {
		while (true) {
			BlockId check = reader.readRange();
			if (check.isEmpty()) {
				return;
			}
			// The SegmentBuffer holds the reader's byte array and records offsets into it rather
			// than copying each segment's bytes.
			SegmentBuffer buffer = new SegmentBuffer(reader.getBytes());
			while (true) {
				long msb = reader.readLong();
				if (msb == -1) {
					pages.putNew(check, new CacheEntry(check, buffer));
					break;
				}
				int lsb = reader.readInt();
				int position = reader.getPosition();
				// Each segment must lie inside the array. For example, with 100 bytes, position 90
				// and lsb 20, the 20 bytes exceed the 10 remaining and the read fails.
				if (lsb < 0 || position < 0
						|| position > buffer.data.length
						|| lsb > buffer.data.length - position) {
					Errors.fail("Buffer.Length");
				}
				buffer.addSegment(msb, lsb, position);
				// Skips the segment payload so that the next long read is the next segment id or
				// the -1 terminator.
				reader.seek(position + lsb);
			}
		}
	}

	/**
	 * Encodes each write as a long id, an int count and the bytes, which is the layout readPages
	 * parses.
	 */
	static class WriterSink implements ByteSink {
		private BinaryWriter writer;

		public WriterSink(BinaryWriter _writer) {
			this.writer = _writer;
		}

		@Override
		public void write(long id, byte[] bts, int offset, int count) {
			writer.writeLong(id);
			writer.writeInt(count);
			writer.write(bts, offset, count);
		}
	}

	/**
	 * Replays the recorded segments, as position and length pairs, against the shared data array.
	 */
	public static class SegmentBuffer implements PageWriter {

		public class Segment {
			public BlockId range;
			public int offset;
		}

		ItemList<Segment> segments = null;
		public final byte[] data;

		public SegmentBuffer(byte[] input) {
			this.data = input;
		}

		/**
		 * Copies the bytes out only when there is exactly one segment; zero segments or several
		 * segments return null.
		 */
		public byte[] extract() {
			if (segments != null && segments.size() == 1) {
				Segment s = segments.get(0);
				byte[] bs = new byte[s.range.lsb];
				ArrayUtil.copy(this.data, s.offset, bs, 0, s.range.lsb);
				return bs;
			}
			return null;
		}

		public void addSegment(long msb, int lsb, int offset) {
			if (segments == null) {
				segments = new ItemList<Segment>();
			}
			Segment s = new Segment();
			s.offset = offset;
			s.range = BlockId.create(msb, lsb);
			segments.add(s);
		}

		@Override
		public void writeTo(ByteSink writer) {
			if (segments == null) {
				return;
			}
			for (Segment seg : segments) {
				writer.write(seg.range.msb, this.data, seg.offset,
						seg.range.lsb);
			}
		}
	};

	public void clear() {
		// do nothing
	}

	private static class BatchMerger {
		static class PendingWrite implements PageWriter {

			BlockId id;
			byte[] bts;
			int offset;

			public PendingWrite(BlockId _id, byte[] input, int start) {
				this.id = _id;
				this.bts = input;
				this.offset = start;
			}

			@Override
			public void writeTo(ByteSink writer) {
				// Writes id.lsb bytes, which is the count that applyWrite used to build the id.
				writer.write(id.msb, this.bts, offset, id.lsb);
			}
		}

		public static void applyWrite(ReplicationBatch batch, byte[] buffer,
				long id, int count, int offset) {
			// Checks that offset+count fits in the array; length 10, offset 8 and count 4 gives 12
			// and fails. The array is not copied, so the writer reads it when writeTo is called.
			if (buffer.length < offset + count) {
				Errors.fail("Buffer.Length");
			}
			BlockId br = BlockId.create(id, count);
			PageWriter writer = new PendingWrite(br, buffer, offset);
			CacheEntry page = new CacheEntry(br, new ConstantLoader(writer));
			batch.pages.putNew(br, page);
		}

		/**
		 * Gathers writes that fall inside range into chunks kept sorted by offset and never
		 * overlapping. Bytes already held take precedence: an overlapping write only fills the
		 * gaps before and after an existing chunk.
		 */
		static class SegmentCollector implements ByteSink, PageWriter {

			static class Chunk {
				public long offset;
				public byte[] bytes;

				public long end() {
					return offset + bytes.length;
				}
			}

			private ItemList<Chunk> chunks;
			private BlockId range;

			public SegmentCollector(BlockId id) {
				chunks = new ItemList<Chunk>(32);
				this.range = id;
			}

			public SegmentCollector(BlockId id, PageWriter writer) {
				this(id);
				this.collectFrom(writer);
			}

			public void collectFrom(PageWriter writer) {
				writer.writeTo(this);
			}

			@Override
			public void writeTo(ByteSink writer) {
				for (Chunk chunk : chunks) {
					writer.write(chunk.offset, chunk.bytes, 0,
							chunk.bytes.length);
				}
			}

			private Chunk newChunk(long id, byte[] bts, int s, int count) {
				Chunk chunk = new Chunk();
				chunk.offset = id;
				chunk.bytes = new byte[count];
				ArrayUtil.copy(bts, s, chunk.bytes, 0, count);
				return chunk;
			}

			/**
			 * Prepends the bytes and moves the chunk start back to id; used when a write ends
			 * exactly where the chunk starts.
			 */
			private void extendChunk(Chunk chunk, long id, byte[] bts, int s,
					int count) {
				chunk.offset = id;
				byte[] old = chunk.bytes;
				chunk.bytes = new byte[count + old.length];
				ArrayUtil.copy(bts, s, chunk.bytes, 0, count);
				ArrayUtil.copy(old, 0, chunk.bytes, count, old.length);
			}

			private void appendToChunk(Chunk chunk, byte[] bts, int s,
					int count) {
				byte[] old = chunk.bytes;
				chunk.bytes = new byte[count + old.length];
				ArrayUtil.copy(old, 0, chunk.bytes, 0, old.length);
				ArrayUtil.copy(bts, s, chunk.bytes, old.length, count);
			}

			@Override
			public void write(long id, byte[] bts, int offset, int count) {
				if (count == 0) {
					return;
				}
				if (count < 0) {
					Errors.fail();
				}
				// Every write must fall within range, from range.msb to range.endId().
				if (id < this.range.msb) {
					Errors.fail();
				}
				if (id + count > range.endId()) {
					Errors.fail();
				}
				BlockId br = BlockId.create(id, count);
				// Fast paths: a write after the last chunk adds a chunk, a write touching its end
				// appends to it, and a write entirely before the first chunk is inserted at index
				// 0.
				if (chunks.size() == 0 || br.msb > chunks.get(chunks.size() - 1).end()) {
					chunks.add(this.newChunk(id, bts, offset, count));
					return;
				}
				if (chunks.get(chunks.size() - 1).end() == br.msb) {
					this.appendToChunk(chunks.get(chunks.size() - 1), bts,
							offset, count);
					return;
				}
				if (br.endId() < chunks.get(0).offset) {
					chunks.insert(0, this.newChunk(id, bts, offset, count));
					return;
				}
				Chunk chunk;
				int i = 0;
				// Finds the first chunk whose end lies past the write's start.
				for (; i < chunks.size(); i++) {
					chunk = chunks.get(i);
					if (br.msb < chunk.end()) {
						break;
					}
				}
				if (i >= chunks.size()) {
					return;
				}

				chunk = chunks.get(i); // direct idx
				// Here i is at least 1, because writes ending before the first chunk returned
				// earlier. The write lies in the gap between chunks i-1 and i.
				if (br.endId() < chunk.offset) {
					if (chunks.get(i - 1).end() == br.msb) {
						this.appendToChunk(chunks.get(i - 1), bts, offset,
								count);
					} else {
						chunks.insert(i, this.newChunk(id, bts, offset, count));
					}
					return;
				}
				if (br.endId() == chunk.offset) {
					this.extendChunk(chunk, id, bts, offset, count);
					return;
				}
				// For an overlap, only the parts outside the chunk are written, recursively. For
				// example, with chunk [10,20) and write [5,25), [5,10) extends the chunk and
				// [20,25) is taken from source offset+15; bytes 10..19 are dropped.
				long front = chunk.offset - br.msb;
				if (front > 0) {
					this.write(br.msb, bts, offset, (int) front);
				}
				long back = br.endId() - chunk.end();
				if (back > 0) {
					this.write(chunk.end(), bts, (int) (offset + count - back),
							(int) back);
				}
			}
		};

		/**
		 * A single batch is returned unchanged, keeping its raw bytes and its entities whatever
		 * keepEntity is.
		 */
		protected static ReplicationBatch mergeBatches(
				ReplicationBatch[] batches, boolean keepEntity) {
			if (batches.length == 1) {
				return batches[0];
			}
			ReplicationBatch last = batches[batches.length - 1];

			ReplicationBatch merge = new ReplicationBatch(last.peer);
			merge.hasSnapshot = last.hasSnapshot;
			if (last.entities != null) {
				merge.entities = new ItemList<VEntity<Object, BlockId>>(
						last.entities);
			}
			merge.pages = new PairMap<BlockId, CacheEntry>(last.pages);

			// Walks from the second-to-last batch back to the first, so newer bytes are collected
			// first and win in SegmentCollector.
			for (int idx = batches.length - 2; idx >= 0; idx--) {
				ReplicationBatch batch = batches[idx];

				if (batch.hasSnapshot) {
					merge.hasSnapshot = true;
				}

				// Each older batch's entities are placed before those already merged, so the final
				// list runs from the first batch to the last.
				if (keepEntity && batch.entities != null
						&& batch.entities.size() > 0) {
					ItemList<VEntity<Object, BlockId>> entities = new ItemList<VEntity<Object, BlockId>>(
							batch.entities);
					if (merge.entities != null) {
						entities.addAll(merge.entities);
					}
					merge.entities = entities;
				}

				for (Map.Entry<BlockId, CacheEntry> p : batch.pages) {
					CacheEntry old = merge.pages.get(p.getKey());
					// On a key collision the existing writer is wrapped once in a SegmentCollector
					// that replaces it on the entry. The older batch's writes then only fill bytes
					// that are not yet covered.
					if (old != null) {
						PageWriter value = old.getEncoded(null);
						SegmentCollector collect;
						if (value instanceof SegmentCollector) {
							collect = (SegmentCollector) value;
						} else {
							collect = new SegmentCollector(p.getKey(), value);
							old.setEncoded(collect);
						}

						collect.collectFrom(p.getValue().getEncoded(null));
						continue;
					}
					merge.pages.putNew(p.getKey(), p.getValue());
				}
			}
			// raw is cleared so that serialize re-encodes from the merged fields.
			merge.raw = null;
			if (!keepEntity) {
				merge.entities = null;
			}
			return merge;
		}
	}

	public void addBytes(long id, int count, byte[] bytes, int offset) {
		BatchMerger.applyWrite(this, bytes, id, count, offset);
	}

	/**
	 * Parses each input without its entity section, fails with the index of the first input that
	 * is not a batch, and merges without entities.
	 */
	public static ReplicationBatch fromByteArrays(byte[][] input) {
		ReplicationBatch[] batches = new ReplicationBatch[input.length];
		for (int i = 0; i < input.length; ++i) {
			batches[i] = ReplicationBatch.fromBytes(input[i], false);
			if (batches[i] == null) {
				Errors.fail("not a batch: input " + i);
			}
		}
		return BatchMerger.mergeBatches(batches, false);
	}

	public static ReplicationBatch merge(ReplicationBatch[] batches) {
		return BatchMerger.mergeBatches(batches, true);
	}

	public static class EntityCodec {

		/**
		 * Field order, which readEntity must mirror, is action type, table, value range, length,
		 * then key.
		 */
		public static void writeEntity(VEntity<Object, BlockId> e,
				BinaryBuffer bf) {
			bf.writeActionType(e.ActionType);
			bf.writeString(e.TableName);
			bf.writeRange(e.Value);
			bf.writeInt(e.Length);
			ValueType.write(bf, e.Key);

		}

		public static VEntity<Object, BlockId> readEntity(BinaryBuffer bf) {
			VEntity<Object, BlockId> e = new VEntity<Object, BlockId>();
			e.ActionType = bf.readActionType();
			e.TableName = bf.readString();
			e.Value = bf.readRange();
			e.Length = bf.readInt();
			e.Key = ValueType.read(bf);
			return e;
		}
	}

}
