/*
 * Byte widths for fixed-size fields, plus sizes for text and for BigDecimal, BigInteger and String
 * columns.
 */
package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.math.BigInteger;

public class FieldSizes {
	public static final int BOOLEAN_SIZE = 1;
	public static final int BYTE_SIZE = 1;
	public static final int TINY_SIZE = 1;
	public static final int SHORT_SIZE = 2;
	public static final int CHAR_SIZE = 2;
	public static final int INT_SIZE = 4;
	public static final int LONG_SIZE = 8;
	public static final int FLOAT_SIZE = 4;
	public static final int DOUBLE_SIZE = 8;
	public static final int FLAG_SIZE = 1;
	public static final int UUID_SIZE = 16;

	private static final int DECIMAL_SIZE = 32;

	public static int textSize(int maxLength) {
		if (maxLength < 1) {
			return Errors.fail();
		}
		// Two bytes per character plus an int length: maxLength 10 gives 24, and a maxLength below
		// 1 fails.
		return 2 * maxLength + INT_SIZE;
	}

	public static int sizeOf(Class<?> cls) {
		if (cls == BigDecimal.class) {
			return DECIMAL_SIZE;

		}
		if (cls == BigInteger.class) {
			return DECIMAL_SIZE;
		}
		if (cls == String.class) {
			// Strings are sized as 32-character text, giving 68 bytes; classes not matched above
			// fail.
			return textSize(DECIMAL_SIZE);
		}
		return Errors.fail();
	}
}
