/*
 * Pull-style iteration contract: callers call moveNext and read current while it returns true.
 */
package zalsaTix.bytecodes;

public interface Cursor<T> {
	T current();

	boolean moveNext();

	void reset();
}
