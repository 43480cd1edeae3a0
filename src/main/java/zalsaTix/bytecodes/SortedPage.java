/*
 * A B-tree node held in memory as two lists, decoded from a block by decode and encoded back into
 * a full PAGE_SIZE block by load. The shared flag marks a page that came from or went into the
 * cache; callers change copyOnWrite's copy instead. bound and search find positions, overflows,
 * split and setInner handle growth, and insertChild and removeChild keep an inner page at one more
 * child than entries.
 */
package zalsaTix.bytecodes;

import java.util.ArrayList;

/**
 * One tree page. Layout: byte kind (0 leaf, 1 inner), int count; an inner page then holds count + 1
 * long child ids; then count fixed-size entry slots (the serializer's size()). All zeros is an
 * empty leaf. Inner entries are separators: child i holds the entries below entry i, and child
 * i + 1 those from it up.
 */
public final class SortedPage<T> implements PageLoader, Addressable {
	/**
	 * One kind byte plus the four-byte count.
	 */
	static final int HEADER = 5;

	/**
	 * A shared page is read by other sessions and is never changed; copyOnWrite gives a private copy.
	 */
	public boolean shared;
	/**
	 * Its msb is the file position load writes the block to.
	 */
	private final BlockId id;
	private final ObjectSerializer<T> factory;
	private boolean leaf = true;
	private final ArrayList<T> items = new ArrayList<T>();
	private final ArrayList<Long> children = new ArrayList<Long>();

	public SortedPage(BlockId id, ObjectSerializer<T> factory) {
		this.id = id;
		this.factory = factory;
	}

	/**
	 * Null bytes (a block just allocated) give an unshared empty leaf.
	 */
	static <T> SortedPage<T> decode(BlockId id, ObjectSerializer<T> factory, byte[] bytes) {
		SortedPage<T> page = new SortedPage<T>(id, factory);
		if (bytes != null) {
			page.shared = true;
			BinaryBuffer br = new BinaryBuffer(bytes);
			// Any kind byte other than 0 is read as an inner page.
			page.leaf = br.readByte() == 0;
			int count = br.readInt();
			// An inner page stores count + 1 child ids; the condition skips this loop for leaves.
			for (int i = 0; !page.leaf && i <= count; i++) {
				page.children.add(br.readLong());
			}
			int pos = br.getPosition();
			for (int i = 0; i < count; i++) {
				// Each entry starts at a fixed slot, so a short encoding leaves padding that is
				// skipped: with slot size 16, entry 2 starts at pos + 32.
				br.setPosition(pos + i * page.slotSize());
				page.items.add(factory.read(br));
			}
		}
		return page;
	}

	@Override
	public PageWriter load(CacheEntry handle, BinaryBuffer buffer) {
		// From now on the page sits in the shared cache.
		shared = true;
		// A fresh zeroed block, so the unused tail is written as zeros.
		final byte[] bytes = new byte[QueryBase.PAGE_SIZE];
		BinaryBuffer bw = new BinaryBuffer(bytes);
		bw.writeByte((byte) (leaf ? 0 : 1));
		bw.writeInt(items.size());
		for (Long child : children) {
			bw.writeLong(child);
		}
		int pos = bw.getPosition();
		for (int i = 0; i < items.size(); i++) {
			// The same slot layout that decode reads back.
			bw.setPosition(pos + i * slotSize());
			// Catalog refuses a key past its slot (OverLimitedException)
			factory.write(bw, items.get(i));
		}
		// The bytes and position are fixed at this call; later edits to the page do not reach this
		// writer.
		final long at = id.msb;
		return new PageWriter() {
			@Override
			public void writeTo(ByteSink sink) {
				sink.write(at, bytes, 0, bytes.length);
			}
		};
	}

	/**
	 * The copy starts unshared, as the field defaults to false, and has its own lists, so edits
	 * leave this page alone; the entries themselves are not copied.
	 */
	public SortedPage<T> copyOnWrite(boolean forWrite) {
		SortedPage<T> page = new SortedPage<T>(id, factory);
		page.assign(this);
		return page;
	}

	@Override
	public BlockId getId() {
		return id;
	}

	@Override
	public long getSize() {
		return QueryBase.PAGE_SIZE;
	}

	/**
	 * The serializer must be a Codec with a fixed size, or this cast fails.
	 */
	@SuppressWarnings("unchecked")
	private int slotSize() {
		return ((Codec<T>) factory).size();
	}

	public boolean isLeaf() {
		return leaf;
	}

	public int count() {
		return items.size();
	}

	public T get(int i) {
		return items.get(i);
	}

	public long child(int i) {
		return children.get(i);
	}

	public int childCount() {
		return children.size();
	}

	/**
	 * Binary search: the first index whose entry is above key (upper) or not below it (!upper).
	 */
	public int bound(Comparer<T> cp, T key, boolean upper) {
		// Example: items [1, 3, 3, 5] and key 3 give 1 when !upper and 3 when upper.
		int lo = 0;
		int hi = items.size();
		while (lo < hi) {
			// The unsigned shift keeps the midpoint non-negative even if lo + hi overflows an int.
			int mid = (lo + hi) >>> 1;
			int c = cp.compare(items.get(mid), key);
			if (c < 0 || (upper && c == 0)) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	/**
	 * The index of the entry equal to key, or -(insertion point + 1).
	 */
	public int search(Comparer<T> cp, T key) {
		int i = bound(cp, key, false);
		// Example: key 4 in [1, 3, 5] gives bound 2 and no match, so the result is -3.
		return i < items.size() && cp.compare(items.get(i), key) == 0 ? i : -(i + 1);
	}

	public void insertAt(int i, T v) {
		items.add(i, v);
	}

	public T removeAt(int i) {
		return items.remove(i);
	}

	/**
	 * Inner page: adds separator sep at i and its right child at i + 1.
	 */
	public void insertChild(int i, T sep, long childId) {
		items.add(i, sep);
		// Child i keeps the entries below sep, and the new child sits right of it at i + 1.
		children.add(i + 1, childId);
	}

	/**
	 * Inner page: unlinks child i and one separator next to it.
	 */
	public void removeChild(int i) {
		children.remove(i);
		if (!items.isEmpty()) {
			// Child 0 goes with separator 0; any other child i goes with separator i - 1, the one
			// on its left.
			items.remove(i > 0 ? i - 1 : 0);
		}
	}

	public boolean isEmpty() {
		// An inner page counts as empty only when no children are left.
		return leaf ? items.isEmpty() : children.isEmpty();
	}

	public boolean overflows() {
		int size = slotSize();
		// Example with slot size 16: a leaf holds (4096 - 5) / 16 = 255 entries; an inner page
		// also reserves space for the extra child id and one more per entry.
		int max = leaf ? (QueryBase.PAGE_SIZE - HEADER) / size
				: (QueryBase.PAGE_SIZE - HEADER - FieldSizes.LONG_SIZE) / (size + FieldSizes.LONG_SIZE);
		// The page overflows only at max + 1 entries, so it may be filled to max.
		return items.size() > max;
	}

	/**
	 * Moves the upper half into the empty page right and returns the separator between them.
	 */
	public T split(SortedPage<T> right) {
		// Example with 5 leaf entries: mid is 2, the left keeps entries 0 and 1, the right gets 2
		// to 4, and entry 2 is also returned as the separator.
		int mid = items.size() / 2;
		T sep = items.get(mid);
		right.leaf = leaf;
		if (leaf) {
			right.items.addAll(items.subList(mid, items.size()));
		} else {
			// An inner page moves the separator up instead: with 5 entries the right gets entries
			// 3 and 4 and children 3 to 5, and the left keeps entries 0 and 1 and children 0 to 2.
			right.items.addAll(items.subList(mid + 1, items.size()));
			right.children.addAll(children.subList(mid + 1, children.size()));
			children.subList(mid + 1, children.size()).clear();
		}
		items.subList(mid, items.size()).clear();
		return sep;
	}

	/**
	 * Takes a copy of the content of from.
	 */
	public void assign(SortedPage<T> from) {
		leaf = from.leaf;
		items.clear();
		items.addAll(from.items);
		children.clear();
		children.addAll(from.children);
	}

	/**
	 * Turns this page into an inner page with two children.
	 */
	public void setInner(T sep, long left, long right) {
		// Any earlier entries and child ids are dropped; the page always ends with one separator
		// and two children.
		leaf = false;
		items.clear();
		items.add(sep);
		children.clear();
		children.add(left);
		children.add(right);
	}
}
