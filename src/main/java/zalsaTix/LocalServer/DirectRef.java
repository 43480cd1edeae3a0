/*
 * Immutable address-and-length pair; an address of 0, as in NULL, means no reference.
 */
package zalsaTix.LocalServer;

public final class DirectRef {

    protected final static DirectRef NULL = new DirectRef(0, 0);

    public final long address;
    public final int length;

    public DirectRef(long addr, int len) {
        this.address = addr;
        this.length = len;
    }

    public final boolean has() {
        return address != 0;
    }

    @Override
    public String toString() {
        return Boolean.toString(has());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DirectRef)) {
            return false;
        }
        DirectRef ref = (DirectRef) obj;
        return address == ref.address && length == ref.length;
    }

    @Override
    public int hashCode() {
        // Hashes only the address, which stays consistent with equals because equal refs share an
        // address.
        return Long.valueOf(address).hashCode();
    }
}
