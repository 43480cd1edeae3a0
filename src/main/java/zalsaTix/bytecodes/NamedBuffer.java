/*
 * Pairs a name with a byte array and an offset that starts at -1.
 */
package zalsaTix.bytecodes;

public final class NamedBuffer {
	public String name;
	public byte[] data;
	public int offset;

	public NamedBuffer(String n) {
		name = n;
		offset = -1;
	}

}
