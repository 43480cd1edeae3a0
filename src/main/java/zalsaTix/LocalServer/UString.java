/*
 * Wraps a String as a separate type that ChangeType converts to and from String.
 */
package zalsaTix.LocalServer;

/**
 * A string stored as UTF-8 bytes.
 */
public final class UString {

    private final String value;

    public UString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        // Never equal to a plain String with the same text.
        return obj instanceof UString && value.equals(((UString) obj).value);
    }

    @Override
    public int hashCode() {
        // Hashes the same as its text.
        return value.hashCode();
    }
}
