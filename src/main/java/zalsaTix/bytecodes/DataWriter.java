/*
 * Write side of the binary format and the counterpart of DataReader, with writers for primitives,
 * strings, decimals, UUIDs, block ids, ranges and dates over a ByteCursor. Some members come in
 * pairs under different names, such as write(BlockId) and writeBlockId or write(String) and
 * writeString. Pick the writer that matches the reader which will decode the value.
 */
package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.UUID;

/**
 * Big-endian writer; formats are BufferStream's.
 */
public interface DataWriter extends ByteCursor {
    byte[] toByteArray();

    int size();

    boolean writeNullFlag(boolean v);

    void writeType(ValueType v);

    void writeDecimal(BigDecimal v);

    void writeBigInteger(BigInteger v);

    void writeUUID(UUID v);

    void writeBlockId(BlockId v);

    void write(BlockId v);

    void writeRange(BlockId v);

    void write(String v);

    void writeString(String v);

    void writeByteArray(byte[] v);

    void write(byte[] v, int offset, int length);

    void writeBytes(byte[] v);

    void writeBytes(byte[] v, int offset, int length);

    void writeBoolean(boolean v);

    void writeByte(byte v);

    void writeChar(char v);

    void writeShort(short v);

    void writeInt(int v);

    void writeLong(long v);

    void writeFloat(float v);

    void writeDouble(double v);

    void writeDate(Date v);
}
