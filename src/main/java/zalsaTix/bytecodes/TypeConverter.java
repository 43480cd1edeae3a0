/*
 * Converts a value to the given class through BoxSystem.performance.ChangeType.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BoxSystem;

public final class TypeConverter
{

	public static Object convert(Object v, Class<?> type)
	{
		return BoxSystem.performance.ChangeType(v, type);
	}
}
