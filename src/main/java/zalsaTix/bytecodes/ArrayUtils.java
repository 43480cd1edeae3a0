/*
 * Static array and stream helpers: putting an element in front of an argument array, dropping
 * leading elements, joining two arrays, and reading a stream fully into bytes.
 */
package zalsaTix.bytecodes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ArrayUtils
{

	/**
	 * The condition always lands at index 0 and params follow shifted by one, so an empty params
	 * gives a one-element array.
	 */
	public static QueryArgs.Arg[] prepend(QueryArgs.Arg[] params, QueryArgs.Value<String> condition)
	{
		QueryArgs.Arg[] result = new QueryArgs.Arg[params.length + 1];
		result[0] = condition;
		System.arraycopy(params, 0, result, 1, params.length);
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] skip(T[] params, int skipLength)
	{
		// A skipLength larger than params.length gives a negative size, and Array.newInstance
		// throws NegativeArraySizeException; skipping 2 of 5 keeps elements 2 to 4.
		T[] newParams = (T[]) java.lang.reflect.Array.newInstance(params.getClass().getComponentType(), params.length - skipLength);
		System.arraycopy(params, skipLength, newParams, 0, newParams.length);
		return newParams;
	}

	public static <T> T[] concat(T[] first, T... rest)
	{
		// Returns one of the inputs itself, not a copy, when first is null or empty or rest is
		// null; both null gives null.
		if (first == null || first.length == 0)
		{
			return rest;
		}
		if (rest == null)
		{
			return first;
		}
		// Element type comes from first's component type, so elements of rest must fit it or
		// arraycopy throws ArrayStoreException.
		T[] result = (T[]) java.lang.reflect.Array.newInstance(first.getClass().getComponentType(), first.length + rest.length);
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(rest, 0, result, first.length, rest.length);
		return result;
	}

	public static byte[] readAll(InputStream is)
	{
		try
		{
			if (is == null)
			{
				return null;
			}
			ByteArrayOutputStream ms = new ByteArrayOutputStream();
			int read = 0;
			byte[] buffer = new byte[1024 * 4];
			// Reads 4 KB chunks until read reports -1, copying only the count actually read each
			// time.
			while ((read = is.read(buffer, 0, buffer.length)) != -1)

			{
				ms.write(buffer, 0, read);
			}
			ms.flush();
			return ms.toByteArray();
		}
		catch (Throwable ex)
		{
			return Errors.raise(ex);
		}
	}
}
