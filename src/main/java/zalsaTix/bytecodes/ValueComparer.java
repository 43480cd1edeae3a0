/*
 * Orders any two values for queries: nulls first, then number rules, then same-class Comparable,
 * then class name.
 */
package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Total order over query values: null first, numbers by value, then Comparables of one class,
 * otherwise by class name.
 */
public final class ValueComparer {

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            // null is below every value, and two nulls are equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (isIntegral(a) && isIntegral(b)) {
                // Both are compared as long, e.g. Integer 3 against Long 5 gives a negative
                // result.
                return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            }
            if (a instanceof BigDecimal || b instanceof BigDecimal || a instanceof BigInteger || b instanceof BigInteger) {
                // Exact decimal compare through text: 2L against BigDecimal 2.0 gives 0.
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            }
            // Other mixes such as 1 and 1.5f fall back to double: 1.0 against 1.5 is negative.
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        // Mixed non-numbers order by class name, so a String sorts before a java.util.Date.
        return a.getClass().getName().compareTo(b.getClass().getName());
    }

    private static boolean isIntegral(Object n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }
}
