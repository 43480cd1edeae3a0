/*
 * Thin wrappers over System.arraycopy and Arrays.copyOf.
 */
package zalsaTix.bytecodes;

import java.util.Arrays;

public class ArrayUtil {
    public static void copy(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    /**
     * Pads with zeros or truncates.
     */
    public static byte[] resize(byte[] b, int length) {
        // For example, resizing {1,2,3} to 5 gives {1,2,3,0,0}, and resizing it to 2 gives {1,2}.
        return Arrays.copyOf(b, length);
    }
}
