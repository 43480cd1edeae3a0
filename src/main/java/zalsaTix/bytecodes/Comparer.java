package zalsaTix.bytecodes;

import java.util.Comparator;

public abstract class Comparer<T> implements Comparator<T> {
    @Override
    public abstract int compare(T a, T b);

    public static int compareLong(long a, long b) {
        return Long.compare(a, b);
    }
}
