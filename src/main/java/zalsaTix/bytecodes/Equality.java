/*
 * Thin null-safe wrapper over Objects.deepEquals for comparing keys and values.
 */
package zalsaTix.bytecodes;

import java.util.Objects;

public final class Equality {
    /**
     * Null-safe; compares Object[] keys and byte[] by content.
     */
    public static boolean equal(Object a, Object b) {
        return Objects.deepEquals(a, b);
    }
}
