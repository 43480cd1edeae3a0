/*
 * Identity constants for cache entry states, compared by reference. Empty, Pending and Allocated
 * are all instances of the Empty subclass, so one instanceof Empty test covers all three.
 */
package zalsaTix.bytecodes;

/**
 * State of a cache entry. The Empty family (Empty, Pending, Allocated) marks pages without a
 * stored pre-image: loaded blank, or keys new to this session.
 */
public class EntryState {

	public static class Empty extends EntryState {
	}

	public static final EntryState Empty = new Empty();
	/** Key reused from the free pool. */
	public static final EntryState Pending = new Empty();
	/** Fresh key from the end of the file. */
	public static final EntryState Allocated = new Empty();

	public static final EntryState None = new EntryState();
	public static final EntryState Added = new EntryState();
	public static final EntryState Updated = new EntryState();
	public static final EntryState Loaded = new EntryState();
	public static final EntryState FREED = new EntryState();

	/** A reused key that must leave the free tree at commit. */
	public static final EntryState PENDING_FREE = Pending;
	/** A fresh key that goes into the free tree when its session is abandoned. */
	public static final EntryState PENDING_ADD = Allocated;
}
