/*
 * Names the record actions, each with the byte it is encoded as.
 */
package zalsaTix.LocalServer;

/**
 * Ord is written as one byte in the replication format; Values[Ord] gives the constant back.
 */
public enum ActionType {
    SelectByKey(0), Delete(6), Update(7), Insert(9);

    public final byte Ord;

    ActionType(int ord) {
        Ord = (byte) ord;
    }

    /**
     * Length 10 covers the largest Ord, 9; slots 1 to 5 and 8 stay null.
     */
    public static final ActionType[] Values = new ActionType[10];

    static {
        for (ActionType t : values()) {
            Values[t.Ord] = t;
        }
    }
}
