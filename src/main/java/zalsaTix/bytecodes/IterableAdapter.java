/*
 * Bridges Enumerable to for-each loops: each iterator opens its own cursor and looks one step
 * ahead.
 */
package zalsaTix.bytecodes;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Enumerable as a java Iterable. */
public final class IterableAdapter {

	public static <T> Iterable<T> wrap(Enumerable<T> source) {
		return of(source);
	}

	public static <T> Iterable<T> of(final Enumerable<T> source) {
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				final Cursor<T> c = source.openCursor();
				return new Iterator<T>() {
					// Null means the next step has not been fetched yet; hasNext caches moveNext's
					// result, so repeated calls do not advance the cursor.
					Boolean ahead;

					@Override
					public boolean hasNext() {
						if (ahead == null) {
							ahead = c.moveNext();
						}
						return ahead;
					}

					@Override
					public T next() {
						if (!hasNext()) {
							throw new NoSuchElementException();
						}
						// Clearing the cache makes the next hasNext call advance the cursor again.
						ahead = null;
						return c.current();
					}
				};
			}
		};
	}
}
