/*
 * Describes a stored table as an array of index-tree Columns and writes or reads it through
 * SERIALIZER. Column flags are bit masks combined by TableDef. The codec stores them raw, so their
 * bit values are part of the stored format.
 */
package zalsaTix.bytecodes;

/**
 * A stored table: its name, one Column per index tree, and the auto-id column name.
 */
public final class TableSchema {

	public String name;
	/**
	 * The same array columns() returns; the primary is found by scanning it.
	 */
	public Column[] buckets;
	public Object autoIdColumn;

	public Column[] columns() {
		return buckets;
	}

	/**
	 * The primary Column, or null when there is none.
	 */
	public Column primaryColumn() {
		for (Column c : buckets) {
			if (c.isPrimary()) {
				return c;
			}
		}
		return null;
	}

	/**
	 * One index tree: its registry name (table), its root id, and its key columns in key order.
	 */
	public static final class Column {
		/**
		 * Bits may combine, e.g. PRIMARY|KEY_ONLY gives 9.
		 */
		static final int PRIMARY = 1, UNIQUE = 2, INCREMENT = 4, KEY_ONLY = 8;

		public String table;
		public BlockId id = BlockId.ZERO;
		int flags;
		String[] keys;
		boolean[] desc;
		/** null = untyped */
		Class<?>[] types;

		public boolean isPrimary() {
			return (flags & PRIMARY) != 0;
		}

		public boolean isUnique() {
			// True for the primary as well as for UNIQUE indexes.
			return (flags & (PRIMARY | UNIQUE)) != 0;
		}

		/** The update-increment index: its key is rewritten on every update. */
		public boolean isIncrement() {
			return (flags & INCREMENT) != 0;
		}

		public boolean isKeyOnly() {
			return (flags & KEY_ONLY) != 0;
		}
	}

	static final Codec<TableSchema> SERIALIZER = new Codec<TableSchema>() {

		/** Variable size. */
		@Override
		public int size() {
			return -1;
		}

		@Override
		public void write(DataWriter w, TableSchema t) {
			w.writeString(t.name);
			// autoIdColumn is written as a String, and read gives a String back.
			w.writeString((String) t.autoIdColumn);
			w.writeInt(t.buckets.length);
			for (Column c : t.buckets) {
				w.writeString(c.table);
				w.writeBlockId(c.id);
				w.writeInt(c.flags);
				w.writeInt(c.keys.length);
				for (int i = 0; i < c.keys.length; i++) {
					w.writeString(c.keys[i]);
					w.writeBoolean(c.desc[i]);
					// read maps tag 0 back to null, so typed keys round-trip only through nonzero
					// tags.
					w.writeByte(c.types[i] == null ? 0 : ValueType.forClass(c.types[i]).tag);
				}
			}
		}

		@Override
		public TableSchema read(DataReader r) {
			TableSchema t = new TableSchema();
			t.name = r.readString();
			t.autoIdColumn = r.readString();
			t.buckets = new Column[r.readInt()];
			// Fields are read in exactly the order write emits them; changing one side alone
			// breaks stored schemas.
			for (int b = 0; b < t.buckets.length; b++) {
				Column c = new Column();
				c.table = r.readString();
				c.id = r.readBlockId();
				c.flags = r.readInt();
				int n = r.readInt();
				c.keys = new String[n];
				c.desc = new boolean[n];
				c.types = new Class<?>[n];
				for (int i = 0; i < n; i++) {
					c.keys[i] = r.readString();
					c.desc[i] = r.readBoolean();
					byte tag = r.readByte();
					c.types[i] = tag == 0 ? null : ValueType.typesByTag[tag].javaClass;
				}
				t.buckets[b] = c;
			}
			return t;
		}
	};
}
