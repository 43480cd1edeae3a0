/*
 * The stream contract the database configs provide. Every read and write names its own position,
 * so no cursor is shared between callers.
 */
package zalsaTix.LocalServer.IO;

/**
 * Positional byte stream.
 */
public interface IBStream {

    /**
     * Returns the number of bytes read; the built-in streams return fewer than count only at the
     * end.
     */
    int Read(long position, byte[] buffer, int offset, int count);

    void Write(long position, byte[] buffer, int offset, int count);

    void Flush();

    long Length();

    void SetLength(long value);

    /** Brackets one block's writes; the built-in streams need nothing here. */
    default void BeginWrite(long position, int length) {
    }

    default void EndWrite() {
    }

    void Dispose();
}
