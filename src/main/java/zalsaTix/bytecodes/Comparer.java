/*
 * Base for comparators here, adding a static long comparison for tie-breaks.
 */
package zalsaTix.bytecodes;

import java.util.Comparator;

public abstract class Comparer<T> implements Comparator<T> {
    public static int compareLong(long a, long b) {
        return Long.compare(a, b);
    }
}
