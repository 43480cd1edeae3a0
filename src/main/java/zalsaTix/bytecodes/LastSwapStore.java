/*
 * Write-ahead journal for incoming replication batches. swapIn writes the serialized batch to the
 * journal and flushes it, then writes its pages, then retires the journal by zeroing the length
 * prefix, and only then notifies the recycler. The journal therefore holds a batch only between
 * the journal write and retire. On construction, replay reads the length prefix; a non-zero length
 * means a crash came in that window, so the batch is decoded, its pages are written again and the
 * journal is retired.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.IO.IBStream;
import zalsaTix.LocalServer.IO.StreamAccess;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.IBoxRecycler2;

/**
 * Keeps the last batch in a journal (name + ".swp") until its pages are written, and replays a
 * journal left by a crash on open. Journal: the serialized batch (int length first); length 0 =
 * retired.
 */
public class LastSwapStore extends FirstSwapStore {
	IBStream journal;

	public LastSwapStore(String name, DatabaseConfig conf, IBoxRecycler recycler) {
		super(name, conf, recycler);
		journal = conf.CreateStream(name + ".swp", StreamAccess.ReadWrite);
		replay();
	}

	private void replay() {
		BinaryBuffer buffer = getBuffer();
		buffer.seek(0);
		// Reads the leading int length; null or a non-positive value means no batch is pending.
		Integer n = buffer.readFromStream(0, journal);
		if (n == null || n <= 0) {
			return;
		}
		byte[] bytes = new byte[n];
		// A torn journal (short, or failing fromBytes' checks) is dropped.
		if (n <= journal.Length() && journal.Read(0, bytes, 0, n) == n) {
			ReplicationBatch b = ReplicationBatch.fromBytes(bytes, false);
			if (b != null) {
				writer.flushEntries(b.pages);
				received(enabledRecycler(), b.peer, bytes, false);
			}
		}
		retire();
	}

	private void retire() {
		// The four zero bytes overwrite only the length prefix; the old body stays in the file,
		// but replay stops at the zero length.
		journal.Write(0, new byte[4], 0, 4);
		journal.Flush();
	}

	@Override
	public synchronized void swapIn(ReplicationBatch input) {
		IBoxRecycler r = enabledRecycler();
		int size = serialize(input);
		journal.Write(0, getBuffer().toByteArray(), 0, size);
		journal.Flush();
		// A copy of the serialized bytes is taken only when a recycler exists to receive it.
		byte[] bytes = r == null ? null : copy(size);
		if (r instanceof IBoxRecycler2) {
			((IBoxRecycler2) r).onReceiving(input.peer);
		}
		writer.flushEntries(input.pages);
		retire();
		received(r, input.peer, bytes, true);
	}

	@Override
	public void flush() {
		journal = Detacher.detach(journal);
		super.flush();
	}
}
