/*
 * Creates ArrayStream buffers of a caller-given length, with the swap variants also putting a mode
 * on the stream before handing it back.
 */
package zalsaTix.bytecodes;

public final class BufferFactory
{

	public static final String[] configKeys = new String[]{"DatabaseConfig.SwapMemoryBuffer", "DatabaseConfig.SwapFileBuffer"};

	public static ArrayStream createMax(int length)
	{
		// Taking the max of length with itself leaves it unchanged, so unlike the swap variants no
		// lower bound applies here.
		length = Math.max(length, length);
		return new ArrayStream(length);
	}

	/**
	 * Lengths below 1 become 1; createSwapMemoryBuffer and createSwapFileBuffer differ only in mode, 0 versus 1.
	 */
	public static ArrayStream createSwapMemoryBuffer(int length)
	{
		if (length < 1)
		{
			length = 1;
		}
		ArrayStream rs = new ArrayStream(length);
		rs.setMode(0);
		return rs;
	}

	public static ArrayStream createSwapFileBuffer(int length)
	{
		if (length < 1)
		{
			length = 1;
		}
		ArrayStream rs = new ArrayStream(length);
		rs.setMode(1);
		return rs;
	}
}
