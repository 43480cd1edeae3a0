/*
 * Reads a database file through an IBStream by absolute address: raw bytes, a block described by a
 * DirectRef, the header region that HeaderInfo maps, and the file length.
 */
package zalsaTix.LocalServer.Replication;

import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.DirectRef;
import zalsaTix.LocalServer.IO.IBStream;
import zalsaTix.bytecodes.Detacher;

import java.io.Closeable;

final public class IBStreamReader implements Closeable {
    IBStream istream;

    public IBStreamReader(IBStream stream) {
        this.istream = stream;
    }

    /**
     * Read plain database file.
     */
    final public int read(long address, byte[] buf, int offset, int length) {
        int n = istream.Read(address, buf, offset, length);
        // A negative count from the stream is reported as 0 bytes read.
        return n < 0 ? 0 : n;
    }

    /**
     * Read block data.
     *
     * @param ref reference to block data.
     */
    final public BEntity read(DirectRef ref) {
        // A null or empty reference gives null, not an empty entity.
        if (ref == null || ref.length < 1) {
            return null;
        }
        BEntity entity = new BEntity();
        entity.AppID = ref.address;
        entity.Length = ref.length;
        entity.Value = new byte[entity.Length];
        // The byte count is not checked, so any bytes the stream does not fill stay zero.
        read(entity.AppID, entity.Value, 0, entity.Length);
        return entity;
    }

    /**
     * read Header Information
     */
    final public HeaderInfo readHeaderInfo() {
        byte[] buf = new byte[HeaderInfo.MaxLength];
        // Reads exactly the MaxLength bytes at Start that HeaderInfo.asBoxData writes back.
        read(HeaderInfo.Start, buf, 0, buf.length);
        return new HeaderInfo(buf);
    }

    /**
     * read file length
     */
    final public long length() {
        return istream.Length();
    }

    /**
     * Close IBStreamReader Object.
     */
    @Override
    public void close() {
        istream = Detacher.detach(istream);
    }
}
