/*
 * One shared instance stands in where a null has to be a real object; the private constructor
 * keeps VALUE the only instance.
 */
package zalsaTix.bytecodes;

/**
 * Stands for a null value; its class keys ValueType.NULL_TOKEN.
 */
public final class NullToken {
    public static final NullToken VALUE = new NullToken();

    private NullToken() {
    }

    /**
     * Only forces class loading.
     */
    public static void init() {
    }
}
