package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IFunction;

/**
 * Forwards execute to a wrapped IFunction and keeps a reusable Object array.
 */
public final class FunctionWrapper extends IFunction
{

	final IFunction target;

	public FunctionWrapper(IFunction f)
	{
		this.target = f;
	}

	@Override
	public Object execute(int length, Object[] os)
	{
		return target.execute(length, os);
	}
	private Object[] buffer;

	public Object[] getBuffer(int length)
	{
		// The array only grows: asking for 3, then 5, then 2 returns a 5-slot array still holding
		// old contents.
		if (buffer == null || buffer.length < length)
		{
			buffer = new Object[length];
		}
		return buffer;
	}
}
