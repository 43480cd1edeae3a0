/*
 * Contract for objects that expose a movable position and their backing byte array.
 */
package zalsaTix.bytecodes;

/**
 * A position over a byte array.
 */
public interface ByteCursor {
    int position();

    void seek(int v);

    int currentPosition();

    byte[] array();
}
