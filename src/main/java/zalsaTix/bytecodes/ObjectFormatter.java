/*
 * Builds debug text by recursive descent. Strings are quoted, byte arrays print only their length,
 * enums and simple values use toString, and arrays, collections, maps and beans are walked element
 * by element. An identity map holds the containers on the current path only, so a self-reference
 * prints as "..." instead of recursing forever.
 */
package zalsaTix.bytecodes;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Readable text of any value. Maps and beans are walked entry by entry, and a value met again
 * inside itself prints as "...".
 */
public final class ObjectFormatter {
    public static String format(Object v) {
        StringBuilder sb = new StringBuilder();
        append(sb, v, new IdentityHashMap<Object, Boolean>());
        return sb.toString();
    }

    private static void append(StringBuilder sb, Object v, IdentityHashMap<Object, Boolean> seen) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            sb.append('"').append(v).append('"');
        } else if (v instanceof byte[]) {
            sb.append("byte[").append(((byte[]) v).length).append(']');
        } else if (v instanceof Enum || (ValueType.forClass(v.getClass()) != ValueType.OBJECT
                && !v.getClass().isArray() && !(v instanceof Map))) {
            // Reached for enums and for anything ValueType classifies as other than OBJECT, except
            // arrays and maps, which must be walked.
            sb.append(v);
        } else if (seen.put(v, Boolean.TRUE) != null) {
            sb.append("...");
        } else {
            if (v.getClass().isArray() || v instanceof Collection) {
                sb.append('[');
                String sep = "";
                // Collections are iterated directly; arrays go through items so that primitive
                // arrays work too.
                for (Object o : v instanceof Collection ? (Collection<?>) v : items(v)) {
                    sb.append(sep);
                    append(sb, o, seen);
                    sep = ", ";
                }
                sb.append(']');
            } else if (v instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    sb.append(sep);
                    append(sb, e.getKey(), seen);
                    sb.append(": ");
                    append(sb, e.getValue(), seen);
                    sep = ", ";
                }
                sb.append('}');
            } else {
                // Any other object is printed as a bean, SimpleName{prop: value, ...}, using the
                // property names PropertyAccessor reports.
                PropertyAccessor acc = PropertyAccessor.forClass(v.getClass());
                sb.append(v.getClass().getSimpleName()).append('{');
                String sep = "";
                for (String name : acc.propertyNames(v)) {
                    sb.append(sep).append(name).append(": ");
                    append(sb, acc.getValue(v, name), seen);
                    sep = ", ";
                }
                sb.append('}');
            }
            // Removing v on the way out means an object reached twice through separate branches
            // prints in full both times and is not mistaken for a cycle.
            seen.remove(v);
        }
    }

    /** The elements of any array, primitive ones boxed. */
    private static ArrayList<Object> items(Object array) {
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = 0; i < Array.getLength(array); i++) {
            list.add(Array.get(array, i));
        }
        return list;
    }
}
