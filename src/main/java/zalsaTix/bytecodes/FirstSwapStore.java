/*
 * A SwapStore built on one read-write PartitionStreamWriter and ReadStreamCount read-only
 * ZeroFillStreamReader units, all over the same named stream. swapIn writes the pages of an
 * incoming replication batch through the writer. When a recycler is enabled, it also hands the
 * recycler a copy of the batch's serialized bytes, with the IBoxRecycler2 callbacks before and
 * after. flush releases the writer and every unit, then delegates to the superclass.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.IO.StreamAccess;
import zalsaTix.LocalServer.Replication.BoxData;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.IBoxRecycler2;
import zalsaTix.LocalServer.Replication.IBoxRecycler3;
import zalsaTix.LocalServer.Replication.Socket;

/**
 * Writes batches straight into the data stream and reads pages through ReadStreamCount units.
 */
public class FirstSwapStore extends SwapStore {
	PartitionStreamWriter writer;
	SwapUnit[] units;

	public FirstSwapStore(String name, DatabaseConfig conf, IBoxRecycler recycler) {
		super(conf, recycler);
		writer = new PartitionStreamWriter(conf.CreateStream(name, StreamAccess.ReadWrite), conf.FileIncSize);
		units = new SwapUnit[conf.ReadStreamCount];
		for (int i = 0; i < units.length; i++) {
			units[i] = new ZeroFillStreamReader(conf.CreateStream(name, StreamAccess.Read));
		}
	}

	/** An empty data stream means a new database or an empty queue. */
	@Override
	public boolean isEmpty() {
		return writer.getStream().Length() == 0;
	}

	@Override
	public SwapUnit[] units() {
		return units;
	}

	@Override
	public boolean accepts(BlockId id) {
		return writer.suitable(id);
	}

	@Override
	public synchronized void swapIn(ReplicationBatch input) {
		IBoxRecycler r = enabledRecycler();
		// Serialized before flushEntries, which clears the encoded pages.
		byte[] bytes = r == null ? null : copy(serialize(input));
		if (r instanceof IBoxRecycler2) {
			((IBoxRecycler2) r).onReceiving(input.peer);
		}
		writer.flushEntries(input.pages);
		received(r, input.peer, bytes, true);
	}

	/** Writes the batch into getBuffer() and returns its size. */
	protected int serialize(ReplicationBatch input) {
		input.serialize(getBuffer());
		return getBuffer().size();
	}

	protected byte[] copy(int size) {
		byte[] bytes = new byte[size];
		// Only the first size bytes, the length serialize reported, are kept in the copy.
		ArrayUtil.copy(getBuffer().toByteArray(), 0, bytes, 0, size);
		return bytes;
	}

	protected IBoxRecycler enabledRecycler() {
		IBoxRecycler r = getRecycler();
		// An IBoxRecycler3 that reports itself disabled counts as no recycler, which also makes
		// swapIn skip serializing the batch.
		if (r instanceof IBoxRecycler3 && !((IBoxRecycler3) r).enabled()) {
			return null;
		}
		return r;
	}

	protected void received(IBoxRecycler r, Socket peer, byte[] bytes, boolean normal) {
		if (r != null) {
			r.onReceived(peer, new BoxData(bytes), normal);
			if (r instanceof IBoxRecycler2) {
				((IBoxRecycler2) r).onFlushed(peer);
			}
		}
	}

	@Override
	public void flush() {
		writer = Detacher.detach(writer);
		if (units != null) {
			for (SwapUnit u : units) {
				Detacher.detach(u);
			}
			// Setting units to null makes a second flush skip the loop, and writer is already null
			// after detach.
			units = null;
		}
		super.flush();
	}
}
