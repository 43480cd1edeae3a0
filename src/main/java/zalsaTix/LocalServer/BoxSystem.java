/*
 * Holds shared helpers: a converter from any map to a String-keyed map, and a single Performance
 * object whose ChangeType converts a value between number types and between String and UString.
 */
package zalsaTix.LocalServer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public final class BoxSystem {

    /**
     * One static, mutable instance shared by every caller.
     */
    public static Performance performance = new Performance();

    public static final class TypeConvert {

        /**
         * A copy of m with every key turned into a String.
         */
        public static HashMap<String, Object> ToHashMap(Map m) {
            // Keys that print the same collide, and the entry that comes later in iteration wins;
            // for example, Integer 1 and String "1" both become "1".
            HashMap<String, Object> r = new HashMap<String, Object>();
            for (Object o : m.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                // String.valueOf turns a null key into the text "null".
                r.put(String.valueOf(e.getKey()), e.getValue());
            }
            return r;
        }
    }

    public static final class Performance {

        public boolean PrintEnable = false;

        /**
         * Converts between number types and between String and UString; throws for anything else.
         */
        public Object ChangeType(Object v, Class<?> type) {
            // Primitive targets are boxed first, so int.class accepts an Integer value.
            type = boxed(type);
            // Null and values already of the target type are returned unchanged.
            if (v == null || type.isInstance(v)) {
                return v;
            }
            if (v instanceof Number) {
                Number n = (Number) v;
                // Narrowing follows Java primitive conversion, so Integer 300 to Byte gives 44 and
                // Double 2.9 to Integer gives 2.
                if (type == Long.class) {
                    return n.longValue();
                } else if (type == Integer.class) {
                    return n.intValue();
                } else if (type == Short.class) {
                    return n.shortValue();
                } else if (type == Byte.class) {
                    return n.byteValue();
                } else if (type == Double.class) {
                    return n.doubleValue();
                } else if (type == Float.class) {
                    return n.floatValue();
                } else if (type == BigDecimal.class) {
                    // A BigInteger converts exactly. Other numbers go through toString, so Double
                    // 0.1 becomes 0.1 and not its binary expansion.
                    return n instanceof BigInteger ? new BigDecimal((BigInteger) n) : new BigDecimal(n.toString());
                } else if (type == BigInteger.class) {
                    // Both paths drop the fraction; for example, Double 2.7 goes through longValue
                    // and gives 2.
                    return n instanceof BigDecimal ? ((BigDecimal) n).toBigInteger() : BigInteger.valueOf(n.longValue());
                }
            } else if (v instanceof String && type == UString.class) {
                return new UString((String) v);
            } else if (v instanceof UString && type == String.class) {
                return v.toString();
            }
            // Also reached when v is a Number but the target is not a number type, for example
            // Long to String.
            throw new ClassCastException(v.getClass().getName() + " -> " + type.getName());
        }

        private static Class<?> boxed(Class<?> type) {
            if (!type.isPrimitive()) {
                return type;
            }
            if (type == long.class) {
                return Long.class;
            } else if (type == int.class) {
                return Integer.class;
            } else if (type == short.class) {
                return Short.class;
            } else if (type == byte.class) {
                return Byte.class;
            } else if (type == double.class) {
                return Double.class;
            } else if (type == float.class) {
                return Float.class;
            } else if (type == boolean.class) {
                return Boolean.class;
            }
            // After the checks above, the only primitives left are char and void, and both map to
            // Character.
            return Character.class;
        }
    }
}
