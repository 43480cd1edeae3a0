/*
 * Holds a MaxLength-byte copy of the file region at address Start. IBStreamReader.readHeaderInfo
 * fills it, readLong and writeLong edit it in memory, and asBoxData turns it into replication data
 * that writes the whole region back.
 */
package zalsaTix.LocalServer.Replication;

import zalsaTix.bytecodes.ArrayStream;
import zalsaTix.bytecodes.ArrayUtil;
import zalsaTix.bytecodes.ReplicationBatch;

final public class HeaderInfo {
    public final static int MaxLength = 64;
    public final static int Start = 450;
    public final byte[] Buffer;

    public HeaderInfo(byte[] buf) {
        this.Buffer = buf;
    }

    public HeaderInfo() {
        this(new byte[MaxLength]);
    }

    public BoxData asBoxData() {
        ReplicationBatch rb = new ReplicationBatch(Socket.Empty());
        rb.addBytes(Start, MaxLength, Buffer, 0);
        ArrayStream stream = new ArrayStream(512);
        rb.serialize(stream);
        // Only the stream.length() bytes actually serialized are copied into the BoxData.
        byte[] bytes = new byte[stream.length()];
        ArrayUtil.copy(stream.toByteArray(), 0, bytes, 0, bytes.length);
        return new BoxData(bytes);
    }

    public void writeLong(int pos, long val) {
        // A negative pos counts from the end of the buffer, so -8 becomes 56.
        if (pos < 0) {
            pos += MaxLength;
        }
        ArrayStream s = new ArrayStream(Buffer);
        s.setPosition(pos);
        s.writeLong(val);
    }

    public long readLong(int pos) {
        if (pos < 0) {
            pos += MaxLength;
        }
        ArrayStream s = new ArrayStream(Buffer);
        s.setPosition(pos);
        return s.readLong();
    }
}
