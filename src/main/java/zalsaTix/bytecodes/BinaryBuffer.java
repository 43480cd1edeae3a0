/*
 * Lets code written against the BinaryWriter and BinaryReader names use one BufferStream, which
 * holds the buffer, the position and the growable flag. Most members are aliases for one base
 * call: the four array getters all return array(), and size and length both report the current
 * position. setLength is the only member with its own logic.
 */
package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * BufferStream under the reader and writer names; every member delegates.
 */
public class BinaryBuffer extends BufferStream implements BinaryWriter, BinaryReader {
    public BinaryBuffer(int size) {
        super(size);
    }

    public BinaryBuffer(byte[] buffer) {
        super(buffer);
    }

    public void setPosition(int v) {
        seek(v);
    }

    public int getPosition() {
        return position();
    }

    public byte[] toByteArray() {
        return array();
    }

    public byte[] toBytes() {
        return array();
    }

    public byte[] getBytes() {
        return array();
    }

    public byte[] getBuffer() {
        return array();
    }

    /**
     * Bytes written since seek(0).
     */
    public int size() {
        // Follows the position, so it falls after a seek back; writing 10 bytes and then calling
        // seek(4) gives 4.
        return position();
    }

    public int length() {
        return size();
    }

    /**
     * The backing array gets at least n bytes; position and content stay.
     */
    public void setLength(int n) {
        // A value at or below the current capacity does nothing, so this never shrinks the buffer.
        if (n > buffer.capacity()) {
            // A buffer that cannot grow ends in Errors.fail.
            if (!growable) {
                Errors.fail();
            }
            // The position is saved because a new ByteBuffer starts at 0.
            int pos = position();
            ByteBuffer nb = ByteBuffer.allocate(n);
            // Only the old capacity is copied and the rest is zero; growing from 16 to 40 copies
            // 16 bytes and leaves 24 zeros.
            ArrayUtil.copy(array(), 0, nb.array(), 0, buffer.capacity());
            buffer = nb;
            seek(pos);
        }
    }

    public void setMode(int v) {
        setPoolSlot(v);
    }

    public boolean writeNullFlag(boolean v) {
        return writeFlag(v);
    }

    public boolean readNullFlag() {
        return readFlag();
    }

    public void writeType(ValueType v) {
        writeValueKind(v);
    }

    public ValueType readType() {
        return readValueKind();
    }

    public void writeDecimal(BigDecimal v) {
        writeBigDecimal(v);
    }

    public BigDecimal readDecimal() {
        return readBigDecimal();
    }

    public void writeUUID(UUID v) {
        writeUuid(v);
    }

    public UUID readUUID() {
        return readUuid();
    }

    public void writeBlockId(BlockId v) {
        writeSpan(v);
    }

    public BlockId readBlockId() {
        return readSpan();
    }

    public void write(BlockId v) {
        writeSpan(v);
    }

    public void writeRange(BlockId v) {
        writeSpan(v);
    }

    public BlockId readRange() {
        return readSpan();
    }

    public void writeId(BlockId v) {
        writeSpan(v);
    }

    public BlockId readId() {
        return readSpan();
    }

    public void write(String v) {
        writeString(v);
    }

    public void writeByteArray(byte[] v) {
        writeBytes(v);
    }

    public void write(byte[] v, int offset, int length) {
        writeBytes(v, offset, length);
    }

    public byte[] readBytes(int length) {
        return readByteArray(length);
    }

    /**
     * Writes value big-endian into b at offset (the auto-id patch at commit).
     */
    public static void applyUpdate(long value, byte[] b, long offset) {
        // offset is cast to int, so it has to fit the array index range.
        putLongAt(value, b, (int) offset);
    }
}
