/*
 * Reads from an IBStream and zero-fills whatever the stream did not supply, always reporting the
 * full requested length.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IO.IBStream;

import java.util.Arrays;

public final class ZeroFillStreamReader implements Releasable, SwapUnit
{
	IBStream stream;

	public ZeroFillStreamReader(IBStream s)
	{
		this.stream = s;

	}

	@Override
	public int read(long pos, byte[] data, int offset, int length)
	{
		int r = stream.Read(pos, data, offset, length);
		if (r < length)//fill zero
		{
			// A negative result counts as nothing read, so the whole range is zeroed; reading 60
			// of 100 zeroes the last 40.
			if (r < 0)
			{
				r = 0;
			}
			try
			{
				Arrays.fill(data, offset + r, offset + length, (byte) 0);
			}
			catch (Exception ex)
			{
				Errors.raise(ex);
			}
		}
		return length;
	}

	@Override
	public void flush()
	{
		stream = Detacher.detach(stream);
	}
}
