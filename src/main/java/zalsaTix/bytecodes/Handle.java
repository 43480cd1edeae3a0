/*
 * Search, insert, remove and ordered range scans over pages that Source supplies by long id. Every
 * operation starts at root and descends with SortedPage.bound. insert and remove record their path
 * in parallel ids and slots lists, so they can walk back up to split or unlink pages without
 * parent pointers. Pages are read with source.read and changed only after source.getForWrite.
 * Pages come and go only through createNew and delete.
 */
package zalsaTix.bytecodes;

import java.util.ArrayList;

import zalsaTix.LocalServer.CommitResult;

/**
 * A B+ tree over a Source: entries sit in leaves, inner pages hold copies of entries as
 * separators. The root keeps its page id for the life of the tree. cp orders the entries; only
 * insert and remove use it.
 */
public class Handle<T> {
	final Source<T> source;
	final long root;
	final Comparer<T> cp;

	public Handle(Source<T> source, BlockId root, Comparer<T> cp) {
		this.source = source;
		// Only the msb of the root id is kept, which is the same long form used for child links
		// and getId().msb.
		this.root = root.msb;
		this.cp = cp;
	}

	/**
	 * Walks from the root to the leaf for key. ids gets every page id on the way and slots the
	 * child index taken at each inner page.
	 */
	private SortedPage<T> descend(Comparer<T> c, T key, ArrayList<Long> ids, ArrayList<Integer> slots) {
		long id = root;
		SortedPage<T> page = source.read(id);
		while (!page.isLeaf()) {
			int i = page.bound(c, key, true);
			ids.add(id);
			slots.add(i);
			id = page.child(i);
			page = source.read(id);
		}
		// The leaf's id is added with no slot, so ids has one more element than slots, and
		// ids.size() - 1 is the leaf's level.
		ids.add(id);
		return page;
	}

	public OptionalResult<T> find(Comparer<T> c, T key) {
		SortedPage<T> leaf = descend(c, key, new ArrayList<Long>(), new ArrayList<Integer>());
		int i = leaf.search(c, key);
		return i < 0 ? OptionalResult.<T>empty() : OptionalResult.of(leaf.get(i));
	}

	/**
	 * Duplicate leaves the tree unchanged.
	 */
	public CommitResult insert(T v) {
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<Integer> slots = new ArrayList<Integer>();
		// search returns the index of a match, otherwise a negative insertion point decoded as -(i
		// + 1); for example, -3 means insert at 2.
		int i = descend(cp, v, ids, slots).search(cp, v);
		if (i >= 0) {
			return CommitResult.Duplicate;
		}
		int level = ids.size() - 1;
		SortedPage<T> page = source.getForWrite(ids.get(level));
		page.insertAt(-(i + 1), v);
		// Full pages split upward; a full root moves its halves into two new pages.
		while (page.overflows()) {
			SortedPage<T> right = source.createNew();
			T sep = page.split(right);
			// On a root split the root's content moves into a new left page, and the root turns
			// into an inner page over left and right, so its id never changes while the tree grows
			// one level.
			if (level == 0) {
				SortedPage<T> left = source.createNew();
				left.assign(page);
				page.setInner(sep, left.getId().msb, right.getId().msb);
				break;
			}
			level--;
			page = source.getForWrite(ids.get(level));
			// slots.get(level) is the child index taken at this parent, which is where the
			// separator and the new right page are inserted.
			page.insertChild(slots.get(level), sep, right.getId().msb);
		}
		return CommitResult.OK;
	}

	/**
	 * Returns the stored entry equal to probe under cp, or empty.
	 */
	public OptionalResult<T> remove(T probe) {
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<Integer> slots = new ArrayList<Integer>();
		int i = descend(cp, probe, ids, slots).search(cp, probe);
		if (i < 0) {
			return OptionalResult.empty();
		}
		int level = ids.size() - 1;
		SortedPage<T> page = source.getForWrite(ids.get(level));
		// No merging happens: a leaf can be left nearly empty, and pages are unlinked only once
		// they are completely empty.
		T stored = page.removeAt(i);
		// Empty pages below the root are unlinked and deleted.
		while (level > 0 && page.isEmpty()) {
			source.delete(ids.get(level));
			level--;
			page = source.getForWrite(ids.get(level));
			page.removeChild(slots.get(level));
		}
		// A root left with one child takes over its content.
		while (level == 0 && !page.isLeaf() && page.childCount() == 1) {
			long only = page.child(0);
			page.assign(source.read(only));
			source.delete(only);
		}
		return OptionalResult.of(stored);
	}

	public Enumerable<T> scan(boolean descending) {
		return scan(null, null, descending);
	}

	public Handle<T> scanner() {
		return this;
	}

	/**
	 * Entries from lo to hi, both inclusive, each compared with its own bound's comparator. A null
	 * bound leaves that side open.
	 */
	public Enumerable<T> scan(final Range.Bound<T> lo, final Range.Bound<T> hi, final boolean descending) {
		return new Enumerable<T>() {
			@Override
			public Cursor<T> openCursor() {
				return new Walker<T>(Handle.this, lo, hi, descending);
			}
		};
	}

	/**
	 * The stack holds, per page on the path, the next child (inner) or entry (leaf) index to visit.
	 */
	static final class Walker<T> extends ResultHolder<Handle<T>, TupleStack.Pair<SortedPage<T>, Integer>, T> {
		private final Range.Bound<T> end;
		private final boolean descending;

		Walker(Handle<T> handle, Range.Bound<T> lo, Range.Bound<T> hi, boolean descending) {
			this.source = handle;
			this.descending = descending;
			// A descending scan starts from hi and stops at lo, and an ascending scan does the
			// reverse.
			this.end = descending ? lo : hi;
			Range.Bound<T> from = descending ? hi : lo;
			SortedPage<T> page = handle.source.read(handle.root);
			while (true) {
				// With no start bound, an ascending scan begins at index 0 and a descending one at
				// count(); at inner pages the sibling index is pushed so that the next child is
				// entered after the current subtree is done.
				int i = from == null ? (descending ? page.count() : 0)
						: page.bound(from.comparator, from.key, descending);
				if (page.isLeaf()) {
					pending.push(page, descending ? i - 1 : i);
					break;
				}
				pending.push(page, descending ? i - 1 : i + 1);
				page = handle.source.read(page.child(i));
			}
		}

		@Override
		public boolean moveNext() {
			while (!pending.isEmpty()) {
				TupleStack.Pair<SortedPage<T>, Integer> top = pending.pop();
				SortedPage<T> page = top.first;
				int i = top.second;
				// An index past either end means this page is exhausted and it is dropped from the
				// stack; inner-page indices run up to count() inclusive, and leaf indices up to
				// count() - 1.
				if (i < 0 || i > (page.isLeaf() ? page.count() - 1 : page.count())) {
					continue;
				}
				// The next index is pushed back before the page's entry is returned or its child
				// entered, so coming back to this page resumes where it left off.
				pending.push(page, descending ? i - 1 : i + 1);
				if (page.isLeaf()) {
					value = page.get(i);
					int c = end == null ? 0 : end.comparator.compare(value, end.key);
					// The first entry past end clears the stack, so every later moveNext also
					// returns false.
					if (descending ? c < 0 : c > 0) {
						pending.clear();
						return false;
					}
					return true;
				}
				SortedPage<T> child = source.source.read(page.child(i));
				// A child is entered at its first index, or at its last when the scan is
				// descending.
				pending.push(child, descending ? (child.isLeaf() ? child.count() - 1 : child.count()) : 0);
			}
			return false;
		}
	}
}
