/*
 * Single-method contract for writing a slice of a byte array at an absolute long offset.
 */
package zalsaTix.bytecodes;

/** Receives bytes at an absolute position. */
public interface ByteSink {
	void write(long pos, byte[] b, int off, int len);
}
