/*
 * Describes a slice of a byte array by start index and length. The array is fixed, but both bounds
 * are public and can be changed.
 */
package zalsaTix.LocalServer;

/**
 * A window [index, index + length) over a byte array.
 */
public final class MemoryStream {

    /**
     * Helper gives other classes the private buffer through one shared instance.
     */
    public static final Helper helper = new Helper();

    private final byte[] buffer;
    public int index;
    public int length;

    public MemoryStream() {
        // The no-argument form is an empty window over an empty array.
        this(new byte[0], 0, 0);
    }

    public MemoryStream(byte[] buf, int index, int length) {
        this.buffer = buf;
        this.index = index;
        this.length = length;
    }

    public static final class Helper {

        public byte[] getBuffer(MemoryStream ms) {
            return ms.buffer;
        }
    }
}
