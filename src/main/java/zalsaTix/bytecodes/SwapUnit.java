/*
 * Positioned read from a backing store into a caller's array.
 */
package zalsaTix.bytecodes;

/** Fills len bytes from the store at pos and returns len. */
public interface SwapUnit {
	int read(long pos, byte[] data, int off, int len);
}
