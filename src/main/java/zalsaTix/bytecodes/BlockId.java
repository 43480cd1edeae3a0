/*
 * Identifies a block as a start position, msb, plus a length, lsb, as lastId, endId and the stream
 * writer that seeks to msb and writes lsb bytes show. Equality and ordering key on msb, and a
 * differing lsb for the same msb goes to Errors.fail through sameAs, which equals, and so hash
 * maps, also go through. A codec whose size reports 12 bytes writes and reads ids.
 */
package zalsaTix.bytecodes;

import java.util.UUID;

public final class BlockId implements Validator<BlockId>
{

    public final long msb;
    public final int lsb;


    public BlockId(long msb, int lsb)
    {
        this.msb = msb;
        this.lsb = lsb;
    }

    public static BlockId create(long msb, int lsb)
    {
        return new BlockId(msb, lsb);
    }

    public static BlockId fromUuid(UUID id)
    {
        // Only the low 32 bits of the UUID's least significant half survive the int cast, and
        // toUuid widens lsb back with sign extension, so an lsb of -1 becomes -1L.
        return new BlockId(id.getMostSignificantBits(), (int) id.getLeastSignificantBits());
    }

    public UUID toUuid()
    {
        return new UUID(msb, lsb);
    }

    public static BlockId fromRef(Addressable v)
    {
        return v.getId();
    }

    public final boolean isEmpty()
    {
        return msb == 0 && lsb == 0;
    }

    /**
     * For msb 100 and lsb 8, lastId is 107 and endId is 108.
     */
    public final long lastId()
    {
        return msb + lsb - 1;
    }
    public final long endId()
    {
        return msb + lsb;
    }

    // orders by msb only
    public static final Comparer<BlockId> comparator = new Comparer<BlockId>() {
        @Override
        public int compare(BlockId b1, BlockId b2)
        {
            return compareLong(b1.msb, b2.msb);
        }
    };

    @Override
    public final boolean sameAs(BlockId other)
    {
        if (msb == other.msb)
        {
            if (lsb == other.lsb)
            {
                return true;
            }
            // same msb with a different lsb is an inconsistency
            return Errors.fail();
        }
        return false;
    }
    /**
     * Exact equality of both halves; never fails.
     */
    public final boolean matches(BlockId other)
    {
        return msb == other.msb && lsb == other.lsb;
    }

    /**
     * 12 is the byte width of msb (8) plus lsb (4).
     */
    public static final int SIZE = 12;

    private static class BlockIdSerializer implements Codec {

        public void write(DataWriter bw, BlockId id)
        {
            bw.write(id);
        }


        public BlockId readId(DataReader br)
        {
            return br.readBlockId();
        }


        @Override
        public int size()
        {
            return SIZE;
        }


        @Override
        public void write(DataWriter writer, Object value)
        {
            write(writer, (BlockId) value);
        }

        @Override
        public Object read(DataReader reader)
        {
            return readId(reader);
        }
    }
    public static final Codec<BlockId> serializer = new BlockIdSerializer();

    public static final BlockId ZERO = BlockId.create(0, 0);
    public static final BlockId ONE = BlockId.create(1, 1);

    @Override
    public boolean equals(Object other)
    {
		if (!(other instanceof BlockId)) {
			return false;
		}
		return this.sameAs((BlockId)other);
    }

    @Override
    public int hashCode()
    {
        // The hash uses msb alone, which agrees with equals since equal ids share msb; msb 74
        // gives 74 / 37 = 2 and hash 2.
        long prime = 37;
        long result = msb / prime;
        return (int) (result ^ (result >>> 32));
    }
}
