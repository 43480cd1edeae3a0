/*
 * Pairs a table name with a block id, encoded id first and then name in a fixed-size record, and
 * ordered by name alone.
 */
package zalsaTix.bytecodes;

public final class NamedEntry
{

	public String name;
	public BlockId id;
	public static final Codec<NamedEntry> SERIALIZER = new NamedEntrySerializer();

	static class NamedEntrySerializer implements Codec
	{
		final int SIZE = FieldSizes.textSize(32) + BlockId.SIZE;

		public NamedEntrySerializer()
		{
		}

		public void write(DataWriter bw, NamedEntry r)
		{
			// Both write and read reject an empty id; read checks only after consuming both
			// fields.
			if (r.id.isEmpty())
			{
				Errors.fail();
			}
			// The id is written before the name; readEntry must read them in the same order.
			bw.write(r.id);
			bw.write(r.name);
		}

		public NamedEntry readEntry(DataReader br)
		{
			NamedEntry r = new NamedEntry();
			r.id = br.readBlockId();
			r.name = br.readString();
			if (r.id.isEmpty())
			{
				return Errors.fail();
			}
			return r;
		}

		@Override
		public int size()
		{
			return SIZE;
		}

		@Override
		public void write(DataWriter writer, Object value)
		{
			write(writer, (NamedEntry) value);
		}

		@Override
		public Object read(DataReader reader)
		{
			return readEntry(reader);
		}
	}

	public static Comparer<NamedEntry> COMPARATOR = new Comparer<NamedEntry>() {
		@Override
		public int compare(NamedEntry o1, NamedEntry o2)
		{
			// The id takes no part, so a lookup entry with a ZERO id finds an entry by name, as
			// removeTable does.
			return o1.name.compareTo(o2.name);
		}
	};
}
