/*
 * Adapts one Cursor to Enumerable, returning that same cursor on every openCursor, so all
 * enumerations share its position.
 */
package zalsaTix.bytecodes;

public class ValueHolder<T> implements Enumerable<T>
{	
	/**
	 * Shared empty instance: its cursor never advances and current fails, so the unchecked cast in
	 * empty never yields a wrongly typed element.
	 */
	private static final ValueHolder<?> EMPTY=new ValueHolder(new EmptyDelegate());
	Cursor<T> inner;
	public static final <T> ValueHolder<T> empty(){
		return (ValueHolder<T>)EMPTY;
	}
    public static class EmptyDelegate<T> implements Cursor<T>{

		@Override
		public T current()
		{
			return Errors.fail();
		}

		public void reset3()
		{
	
		}

		@Override
		public boolean moveNext()
		{
			return false;
		}

		@Override
		public void reset()
		{
	
		}
	}
	public ValueHolder(Cursor<T> inner)
	{
		this.inner = inner;
	}

	@Override
	public Cursor<T> openCursor()
	{
		return inner;
	}
}
