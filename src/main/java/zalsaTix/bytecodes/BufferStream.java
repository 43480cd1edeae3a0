/*
 * Reads and writes big-endian primitives, strings, UUIDs, dates, big numbers and block ids over a
 * java.nio.ByteBuffer, implementing ByteCursor. Writes first call ensureCapacity. For a stream
 * built from a size, that reallocates to double the needed end and copies the old contents; a
 * stream wrapping a caller's array never grows. A seek past capacity only records a pending
 * position, which position() reports and the next growth applies. Pooled streams carry a slot
 * index that growth releases, and variable-length values are written as an int length prefix
 * followed by their bytes.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.IO.IBStream;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.UUID;

public class BufferStream implements ByteCursor {
    ByteBuffer buffer;
    /**
     * True only for the size constructor, so a wrapped caller array is never reallocated and
     * array() keeps returning that same array.
     */
    final boolean growable;

    public BufferStream(byte[] buffer) {
        this.buffer = ByteBuffer.wrap(buffer);
        growable = false;
    }

    public BufferStream(int size) {
        this.buffer = ByteBuffer.allocate(size);
        growable = true;
    }

    @Override
    public final int position() {
        // A pending position beyond capacity wins over the buffer's own, so callers see where the
        // next write after growth will land.
        return pendingPosition == -1 ? buffer.position() : pendingPosition;
    }

    /**
     * -1 means none; otherwise it holds a position at or past capacity that the ByteBuffer itself
     * cannot hold.
     */
    private int pendingPosition = -1;

    @Override
    public final void seek(int v) {
        // ByteBuffer.position rejects values above capacity, so a far seek is deferred: with
        // capacity 16, seek(40) leaves the buffer where it was and position() returns 40.
        if (v >= buffer.capacity()) {
            pendingPosition = v;
        } else {
            // A reachable target cancels any earlier deferred seek.
            pendingPosition = -1;
            buffer.position(v);
        }
    }

    @Override
    public final int currentPosition() {
        return position();
    }

    @Override
    public final byte[] array() {
        return buffer.array();
    }

    /**
     * Grows when pos + size reaches capacity, even exactly. At position 12 with capacity 16,
     * writeInt gives toCap 16 and a new capacity of 32; at position 14, toCap 18 gives 36.
     * Non-growable streams are left unchanged.
     */
    public final void ensureCapacity(int size) {
        if (growable) {
            int pos = position();
            int toCap = pos + size;
            if (toCap >= buffer.capacity()) {
                // The pooled buffer is being replaced, so its slot key is reported with the old
                // and new capacities and cleared, and the stream is detached from the slot.
                if (poolSlot != -1) {
                    String key = BufferFactory.configKeys[poolSlot];
                    if (key != null) {
                        Diagnostics.trace.release(key, buffer.capacity(), toCap * 2);
                        BufferFactory.configKeys[poolSlot] = null;
                    }
                    poolSlot = -1;
                }

                byte[] b = null;
                ByteBuffer nbuffer = ByteBuffer.allocate(toCap * 2);
                // Copies the whole old buffer, then resumes at pos, which may lie beyond it after
                // a far seek.
                ArrayUtil.copy(buffer.array(), 0, nbuffer.array(), 0, buffer.capacity());
                // This applies any pending far seek to the new, larger buffer, which is why
                // pendingPosition can be cleared just after.
                nbuffer.position(pos);
                this.buffer = nbuffer;
                pendingPosition = -1;
            }
        }
    }

    /**
     * Index into BufferFactory.configKeys, or -1 when the stream is not tied to a pool slot.
     */
    private int poolSlot = -1;

    public final void setPoolSlot(int setValue) {
        poolSlot = setValue;
    }

    public final void writeDouble(double v) {
        ensureCapacity(FieldSizes.DOUBLE_SIZE);
        buffer.putDouble(v);
    }

    public final double readDouble() {
        return buffer.getDouble();
    }

    public final void writeFloat(float v) {
        ensureCapacity(FieldSizes.FLOAT_SIZE);
        buffer.putFloat(v);
    }

    public final float readFloat() {
        return buffer.getFloat();
    }

    public final void writeBoolean(boolean v) {
        ensureCapacity(FieldSizes.BOOLEAN_SIZE);
        buffer.put(v ? (byte) 1 : (byte) 0);
    }

    /**
     * Only byte 1 reads as true; every other value, not just 0, reads as false.
     */
    public final boolean readBoolean() {
        byte v = buffer.get();
        if (v == 1) {
            return true;
        }
        return false;
    }

    public final void writeByte(byte v) {
        ensureCapacity(FieldSizes.BYTE_SIZE);
        buffer.put(v);
    }

    public final byte readByte() {
        return buffer.get();
    }

    public final void writeBytes(byte[] v) {
        writeBytes(v, 0, v.length);
    }

    public final void writeBytes(byte[] v, int offset, int length) {
        ensureCapacity(length);
        buffer.put(v, offset, length);
    }

    public final void readBytes(byte[] v, int offset, int length) {
        buffer.get(v, offset, length);
    }

    /**
     * Writes each short big-endian straight into the backing array and then seeks past them; a
     * zero count returns before any growth.
     */
    public final void writeShorts(short[] s, int sOffset, int sLength) {
        if (sLength == 0) {
            return;
        }
        ensureCapacity(sLength * FieldSizes.CHAR_SIZE);
        int pos = position();
        byte[] buffer = this.buffer.array();

        int end = sOffset + sLength;
        for (int i = sOffset; i < end; ++i) {
            final short v = s[i];
            buffer[pos++] = (byte) ((v >>> 8) & 0xFF);
            buffer[pos++] = (byte) ((v) & 0xFF);
        }
        seek(pos);
    }

    /**
     * Reads big-endian shorts from the backing array until a zero value, which is consumed but not
     * stored. Bytes 00 41 00 42 00 00 store 0x41 and 0x42, return 2 and advance the position by 6.
     */
    public final int readShorts(short[] s, int sOffset) {
        int pos = position();
        byte[] buffer = this.buffer.array();
        int len = 0;
        while (true) {
            short v = (short) ((((int) buffer[pos++] & 0xFF) << 8) | ((int) buffer[pos++] & 0xFF));
            if (v == 0) {
                seek(pos);
                break;
            }
            s[sOffset + len] = v;
            ++len;
        }
        return len;
    }

    public final byte[] readByteArray(int length) {
        byte[] r = new byte[length];
        readBytes(r, 0, length);
        return r;
    }

    public final void writeChar(char v) {
        ensureCapacity(FieldSizes.CHAR_SIZE);
        buffer.putChar(v);
    }

    public final char readChar() {
        return buffer.getChar();
    }

    public final void writeShort(short v) {
        ensureCapacity(FieldSizes.SHORT_SIZE);
        buffer.putShort(v);
    }

    public final short readShort() {
        return buffer.getShort();
    }

    public final void writeInt(int v) {
        ensureCapacity(FieldSizes.INT_SIZE);
        buffer.putInt(v);
    }

    public final int readInt() {
        return buffer.getInt();
    }

    public final void writeLong(long v) {
        ensureCapacity(FieldSizes.LONG_SIZE);
        buffer.putLong(v);
    }

    public final long readLong() {
        return buffer.getLong();
    }

    /**
     * UTF-16BE, so "abc" becomes 6 bytes and is written as the int 6 followed by those bytes.
     */
    private static String charsetName = "UTF-16BE";

    /**
     * A length of -1 marks null and 0 the empty string, so readString restores both exactly;
     * encoding failures go to Errors.handle.
     */
    public final void writeString(String v) throws RuntimeException {
        if (v == null) {
            writeInt(-1);
        } else {
            if (v.length() == 0) {
                writeInt(0);
            } else {
                try {
                    byte[] bytes = v.getBytes(charsetName);
                    writeInt(bytes.length);
                    writeBytes(bytes, 0, bytes.length);
                } catch (Exception ex) {
                    Errors.handle(ex);
                }
            }
        }
    }

    public final String readString() throws RuntimeException {
        int len = readInt();
        if (len > 0) {
            try {
                // Decodes straight from the backing array at the current position, then advances
                // by len itself, because this String constructor does not move the buffer.
                String r = new String(buffer.array(), buffer.position(), len, charsetName);
                buffer.position(buffer.position() + len);
                return r;
            } catch (Exception e) {
                return Errors.handle(e);
            }
        } else if (len == 0) {
            return "";
        } else {
            return null;
        }
    }

    public final void writeUuid(UUID v) {
        ensureCapacity(FieldSizes.UUID_SIZE);
        buffer.putLong(v.getMostSignificantBits());
        buffer.putLong(v.getLeastSignificantBits());
    }

    public final UUID readUuid() {
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    public final void writeDate(Date v) {
        writeLong(v.getTime());
    }

    public final Date readDate() {
        return new Date(readLong());
    }

    /**
     * Writes the two's-complement byte count and then the bytes, with a single capacity check
     * covering both.
     */
    public final void writeBigInteger(BigInteger v) {
        byte[] b = v.toByteArray();
        ensureCapacity(FieldSizes.INT_SIZE + b.length);
        buffer.putInt(b.length);
        buffer.put(b);
    }

    public final BigInteger readBigInteger() {
        int len = buffer.getInt();
        return new BigInteger(readByteArray(len));
    }

    /**
     * Stored as the unscaled value and then the scale: 12.34 becomes unscaled 1234 and scale 2,
     * which readBigDecimal reads back in that order.
     */
    public final void writeBigDecimal(BigDecimal value) {
        writeBigInteger(value.unscaledValue());
        writeInt(value.scale());
    }

    public final BigDecimal readBigDecimal() {
        return new BigDecimal(readBigInteger(), readInt());
    }

    /**
     * Returns the value it wrote, so a caller can write a flag and branch on it in one expression.
     */
    public final boolean writeFlag(boolean value) {
        writeBoolean(value);
        return value;
    }

    public final boolean readFlag() {
        return readBoolean();
    }

    public final void writeActionType(ActionType v) {
        writeByte(v.Ord);
    }

    /**
     * The byte read is used directly as an index into ActionType.Values, so it has to be an Ord
     * written by writeActionType.
     */
    public final ActionType readActionType() {
        return ActionType.Values[readByte()];
    }

    public final void writeValueKind(ValueType v) {
        writeByte(v.tag);
    }

    public final ValueType readValueKind() {
        return ValueType.typesByTag[readByte()];
    }

    /**
     * Takes 12 bytes: msb as a long, then lsb as an int, in the order readSpan expects.
     */
    public final void writeSpan(BlockId v) {
        ensureCapacity(BlockId.SIZE);
        buffer.putLong(v.msb);
        buffer.putInt(v.lsb);
    }

    public final BlockId readSpan() {
        return BlockId.create(readLong(), readInt());
    }

    /**
     * Reads 4 bytes from the stream at offset into the backing array at the current position, then
     * decodes them with readInt, which advances 4; returns null when the stream delivers fewer
     * than 4.
     */
    public final Integer readFromStream(long offset, IBStream stream) {
        ensureCapacity(4);
        if (stream.Read(offset, buffer.array(), position(), 4) == 4) {
            return readInt();
        }
        return null;
    }

    /**
     * Writes value big-endian into bs at offset, using a temporary wrapper so that no stream's
     * position changes.
     */
    public static void putLongAt(long value, byte[] bs, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(bs);
        buffer.position(offset);
        buffer.putLong(value);
    }
}
