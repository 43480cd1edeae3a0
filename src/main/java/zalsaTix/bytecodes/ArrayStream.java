package zalsaTix.bytecodes;

/**
 * Concrete BinaryBuffer that only adds its base's two constructors.
 */
public final class ArrayStream extends BinaryBuffer {
    public ArrayStream(int size) {
        super(size);
    }

    public ArrayStream(byte[] buffer) {
        super(buffer);
    }
}
