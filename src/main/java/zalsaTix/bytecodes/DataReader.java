/*
 * Read side of the big-endian binary format, with readers for primitives, text, decimals, ids and
 * dates over the byte array and position that ByteCursor exposes. Catalog.read shows the calling
 * pattern: the id first, then each value, in the order they were written.
 */
package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.UUID;

/**
 * Big-endian reader; formats are BufferStream's.
 */
public interface DataReader extends ByteCursor {
    void setPosition(int v);

    int getPosition();

    byte[] getBytes();

    byte[] getBuffer();

    boolean readNullFlag();

    ValueType readType();

    BigDecimal readDecimal();

    BigInteger readBigInteger();

    UUID readUUID();

    BlockId readBlockId();

    BlockId readRange();

    String readString();

    byte[] readBytes(int length);

    boolean readBoolean();

    byte readByte();

    char readChar();

    short readShort();

    int readInt();

    long readLong();

    float readFloat();

    double readDouble();

    Date readDate();
}
