/*
 * Encodes one index entry as a fixed-size slot and decodes it back into an EntityArgs. The slot
 * holds the record's BlockId and then each key part, written through ValueType. The constructor
 * derives the slot size from the column's part types. It also builds three helpers that share
 * compareKeys: a key comparer, a tree comparer that breaks ties on getAppId for non-unique
 * columns, and a validator for candidate keys. write encodes the parts into a scratch buffer
 * first, so an oversized key is refused before anything reaches the writer.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.E.OverLimitedException;

/**
 * The fixed-size slot of one index tree: the record id, then each key part tagged. Keys are a
 * scalar for one column, otherwise an Object[].
 */
public final class Catalog implements Codec<EntityArgs> {

	final TableSchema.Column column;
	final int size;

	/** Tree order: the parts (desc ones reversed); non-unique trees then the record id. */
	final Comparer<EntityArgs> treeComparer;
	/** The parts only; a shorter Object[] compares as a prefix. */
	final Comparer<EntityArgs> keyComparer;
	/** Right arity and each part of its column's type; the slot size is checked in write. */
	final Validator<Object> validator;

	public Catalog(final TableSchema.Column column) {
		this.column = column;
		// Every slot starts with the record id, and each part then adds its own budget; for
		// example, a primitive part whose ValueType size is 4 adds 1 + 4 + 1 = 6 bytes.
		int s = BlockId.SIZE;
		for (Class<?> t : column.types) {
			s += partSize(t);
		}
		this.size = s;
		this.keyComparer = new Comparer<EntityArgs>() {
			@Override
			public int compare(EntityArgs a, EntityArgs b) {
				return compareKeys(a.getValue(), b.getValue());
			}
		};
		// For unique columns both fields hold the very same comparer instance, so treeComparer ==
		// keyComparer.
		this.treeComparer = column.isUnique() ? keyComparer : new Comparer<EntityArgs>() {
			@Override
			public int compare(EntityArgs a, EntityArgs b) {
				int c = compareKeys(a.getValue(), b.getValue());
				return c != 0 ? c : compareLong(a.getAppId(), b.getAppId());
			}
		};
		this.validator = new Validator<Object>() {
			@Override
			public boolean sameAs(Object value) {
				Object[] parts = parts(value);
				// A composite key must arrive as an Object[] and a single-column key must not; a
				// one-element array for a one-column tree fails this test, as does a scalar for a
				// multi-column tree.
				if (parts.length != column.types.length || (value instanceof Object[]) != (parts.length > 1)) {
					return false;
				}
				for (int i = 0; i < parts.length; i++) {
					Class<?> t = column.types[i];
					// A null column type accepts null or any plain value, while a typed column
					// leaves the decision to that type's serializer.
					if (t == null ? !(parts[i] == null || ValueType.forClass(parts[i].getClass()).isPlainValue())
							: !ValueType.forClass(t).getSerializer().accepts(parts[i])) {
						return false;
					}
				}
				return true;
			}
		};
	}

	/** Tag byte plus the value; text-like values are budgeted at 32 characters. */
	private static int partSize(Class<?> t) {
		// Types with no fixed ValueType size, and a null type, get 2 bytes plus either FieldSizes'
		// size for BigDecimal and BigInteger or a 32-character text budget.
		int s = t == null ? -1 : ValueType.forClass(t).getSize();
		if (s < 0) {
			return 2 + (t == java.math.BigDecimal.class || t == java.math.BigInteger.class ? FieldSizes.sizeOf(t)
					: FieldSizes.textSize(32));
		}
		return 1 + s + (t.isPrimitive() ? 1 : 0);
	}

	private static Object[] parts(Object key) {
		return key instanceof Object[] ? (Object[]) key : new Object[] { key };
	}

	/**
	 * Returns at the first differing part, and a part index beyond column.desc counts as
	 * ascending; with desc = {false, true}, keys {1, 5} and {1, 7} differ at part 1 by -1, which
	 * is negated to 1.
	 */
	int compareKeys(Object a, Object b) {
		Object[] pa = parts(a), pb = parts(b);
		int n = Math.min(pa.length, pb.length);
		for (int i = 0; i < n; i++) {
			int c = ValueComparer.compare(pa[i], pb[i]);
			if (c != 0) {
				return i < column.desc.length && column.desc[i] ? -c : c;
			}
		}
		return 0;
	}

	@Override
	public int size() {
		return size;
	}

	/** A key that does not fit its slot refuses the commit (IndexConstraint). */
	@Override
	public void write(DataWriter writer, EntityArgs value) {
		// The scratch buffer is sized to the whole slot, and since nothing reaches writer until
		// the check passes, a refused key leaves the writer untouched.
		BinaryBuffer buf = new BinaryBuffer(size);
		for (Object p : parts(value.getValue())) {
			ValueType.write(buf, p);
		}
		// The id bytes are written separately below, so only the rest of the slot is available for
		// the parts.
		if (buf.size() > size - BlockId.SIZE) {
			throw new OverLimitedException(column.table + ": " + java.util.Arrays.toString(column.keys));
		}
		writer.writeBlockId(value.getInfo());
		writer.write(buf.array(), 0, buf.size());
	}

	@Override
	public EntityArgs read(DataReader reader) {
		BlockId id = reader.readBlockId();
		// The part count comes from the schema rather than the bytes, so read assumes write stored
		// exactly column.types.length parts; one part is unwrapped to a scalar, matching the key
		// shape the validator accepts.
		Object[] p = new Object[column.types.length];
		for (int i = 0; i < p.length; i++) {
			p[i] = ValueType.read(reader);
		}
		return EntityArgs.of(id, p.length == 1 ? p[0] : p);
	}
}
