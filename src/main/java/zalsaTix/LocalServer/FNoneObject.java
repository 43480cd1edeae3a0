/*
 * Singleton marker, reachable only through Value, that prints as FNone.
 */
package zalsaTix.LocalServer;

public final class FNoneObject {

    private FNoneObject() {
    }
    public final static FNoneObject Value = new FNoneObject();

    @Override
    public String toString() {
        return "FNone";
    }
}
