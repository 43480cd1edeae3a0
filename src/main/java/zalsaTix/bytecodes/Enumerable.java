/*
 * Anything that can hand out a Cursor over its entries.
 */
package zalsaTix.bytecodes;

public interface Enumerable<T> {
	Cursor<T> openCursor();
}
