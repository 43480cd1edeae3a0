/*
 * Exposes an item's block identifier and its size to callers.
 */
package zalsaTix.bytecodes;

public interface Addressable
{
	public BlockId getId();

	public long getSize();

}
