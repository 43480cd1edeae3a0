package zalsaTix.bytecodes;

/**
 * Concrete DataWriter that only adds its base's two constructors.
 */
public final class ArrayStream extends DataWriter {
    public ArrayStream(int size) {
        super(size);
    }

    public ArrayStream(byte[] buffer) {
        super(buffer);
    }
}
