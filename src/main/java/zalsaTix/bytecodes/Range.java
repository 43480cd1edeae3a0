/*
 * A bound pairs a key with the comparer that orders it; both fields are public and set by the
 * caller.
 */
package zalsaTix.bytecodes;

/**
 * Scan bounds; a bound is inclusive and a null bound leaves its side open.
 */
public class Range {
	public static final class Bound<T> {
		public Comparer<T> comparator;
		public T key;
	}
}
