/*
 * An ArrayList with index-style helpers and a resettable cursor for Enumerable. openCursor starts
 * before the first element, so moveNext must return true before current is called. The cursor
 * reads the live list, so elements added during a walk are seen.
 */
package zalsaTix.bytecodes;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/** An ArrayList that is also an Enumerable. */
public class ObjectList<T> extends ArrayList<T> implements Enumerable<T> {

	public ObjectList() {
	}

	public ObjectList(int capacity) {
		super(capacity);
	}

	public ObjectList(Collection<? extends T> c) {
		super(c);
	}

	public void insert(int index, T item) {
		add(index, item);
	}

	public T removeAt(int index) {
		return remove(index);
	}

	/** Sorts in natural order. */
	public void sort() {
		// Passing null to List.sort uses natural ordering, so every element must be Comparable.
		sort(null);
	}

	@SuppressWarnings("unchecked")
	public T[] toTypedArray(Class<T> type) {
		// The array is created from the runtime class because T is erased; it is exactly size()
		// long, so toArray fills it in place.
		return toArray((T[]) Array.newInstance(type, size()));
	}

	public Items<T> asCollection() {
		return new Items<T>(this);
	}

	@Override
	public Cursor<T> openCursor() {
		return new Cursor<T>() {
			// -1 is the position before the first element; get(-1) is what current would read
			// before any moveNext.
			int index = -1;

			@Override
			public T current() {
				return get(index);
			}

			@Override
			public boolean moveNext() {
				return ++index < size();
			}

			@Override
			public void reset() {
				index = -1;
			}
		};
	}

	public static <T> ArrayList<T> toArrayList(Iterable<T> src) {
		ArrayList<T> list = new ArrayList<T>();
		for (T t : src) {
			list.add(t);
		}
		return list;
	}

	public static String toDisplayString(Object o) {
		// Nested arrays print their contents through deepToString; anything else, null included,
		// goes through String.valueOf.
		return o instanceof Object[] ? Arrays.deepToString((Object[]) o) : String.valueOf(o);
	}

	/** A read-only view of a list. */
	public static final class Items<T> extends AbstractList<T> {
		/**
		 * Wraps the list without copying, so later changes show through; AbstractList refuses set,
		 * add and remove.
		 */
		private final ArrayList<T> list;

		Items(ArrayList<T> list) {
			this.list = list;
		}

		@Override
		public T get(int index) {
			return list.get(index);
		}

		@Override
		public int size() {
			return list.size();
		}
	}
}
