/*
 * Converts each entity record from a source enumerable into a typed value, one record per
 * moveNext, by calling get(type, store, strict) on the record the source cursor returns.
 */
package zalsaTix.bytecodes;

public final class CastEnumerable<V> implements Enumerable<V> {

	final WriteSession store;
	final Enumerable<EntityArgs> source;
	final Class<V> type;
	final boolean strict;

	public CastEnumerable(Class<V> type, WriteSession store,
			Enumerable<EntityArgs> source, boolean strict) {
		this.store = store;
		this.source = source;
		this.type = type;
		this.strict = strict;
	}

	class CastIterator implements Cursor<V> {

		Cursor<EntityArgs> origin;
		V current;

		public CastIterator() {
			this.origin = CastEnumerable.this.source.openCursor();
		}

		public V current() {
			return this.current;
		}

		public boolean moveNext() {
			if (origin.moveNext()) {
				current = origin.current().get(type, store, strict);
				return true;
			}
			// Clearing the value here makes current() return null after the source is exhausted,
			// not the last converted value.
			this.current = null;
			return false;
		}

		public void reset() {
			this.origin.reset();
		}
	}

	public Cursor<V> openCursor() {
		return new CastIterator();
	}
}
