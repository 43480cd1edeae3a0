/*
 * Builds a table declaration from a Java class and key column names, then turns it into a
 * TableSchema. create makes the primary tree, and addIndex and addIncrementIndex add secondary
 * trees. Each goes through column, which strips asc/desc, records the sort direction and the
 * property type, and names the tree. toSchema copies each Column into a fresh schema whose root
 * ids are still zero.
 */
package zalsaTix.bytecodes;

import java.util.Collection;

/**
 * A declared table: the primary key and its indexes, each as key column names in key order. A
 * name may end in " desc" (or " asc"); desc reverses that column's order.
 */
public final class TableDef {

	/**
	 * What one WriteSession needs of its index tree.
	 */
	public static final class Config {
		public String name;
		public BlockId rootId;
		public int flags;
		/**
		 * Set by TableIndex.build from the Column flags. isLogged reports primary, so only the
		 * primary tree's session answers true.
		 */
		boolean primary;
		boolean autoId;

		public boolean isLogged() {
			return primary;
		}

		public boolean isAutoId() {
			return autoId;
		}
	}

	public final String name;
	final ObjectList<TableSchema.Column> columns = new ObjectList<TableSchema.Column>();
	/**
	 * The last key name of the increment index. It stays null when addIncrementIndex is never
	 * called.
	 */
	String autoIdColumn;

	private TableDef(String name) {
		this.name = name;
	}

	public static <T> TableDef create(Class<T> cls, String tableName, String... names) {
		TableDef def = new TableDef(tableName);
		TableSchema.Column c = def.column(cls, tableName, TableSchema.Column.PRIMARY, names);
		// The record is the key when the key holds every property of the type.
		Collection<String> all = PropertyAccessor.forClass(cls).propertyNames(null);
		// A type with no properties, or a null property list, never becomes key-only.
		if (all != null && !all.isEmpty() && java.util.Arrays.asList(c.keys).containsAll(all)) {
			c.flags |= TableSchema.Column.KEY_ONLY;
		}
		return def;
	}

	public <T> TableDef addIndex(Class<T> cls, boolean unique, String... names) {
		column(cls, null, unique ? TableSchema.Column.UNIQUE : 0, names);
		return this;
	}

	public <T> TableDef addIncrementIndex(Class<T> cls, String... names) {
		TableSchema.Column c = column(cls, null, TableSchema.Column.INCREMENT, names);
		// With keys id, version, the auto-id column is version.
		autoIdColumn = c.keys[c.keys.length - 1];
		return this;
	}

	private TableSchema.Column column(Class<?> cls, String table, int flags, String[] names) {
		TableSchema.Column c = new TableSchema.Column();
		c.flags = flags;
		c.keys = new String[names.length];
		c.desc = new boolean[names.length];
		c.types = new Class<?>[names.length];
		PropertyAccessor pa = PropertyAccessor.forClass(cls);
		for (int i = 0; i < names.length; i++) {
			c.keys[i] = normalizeName(names[i]);
			// Checked on the raw name, so "id DESC" counts as descending, while "id asc" and "id"
			// both stay ascending.
			c.desc[i] = names[i].trim().toLowerCase().endsWith(" desc");
			Class<?> t = pa.propertyType(null, c.keys[i]);
			// Types the value encoding cannot key (unknown, NullToken or OBJECT) are stored as
			// null, which means untyped.
			c.types[i] = (t == null || t == NullToken.class || ValueType.forClass(t) == ValueType.OBJECT) ? null : t;
		}
		// Only create passes a table name. A secondary index on name and price of table Item is
		// named Item.name.price.
		c.table = table != null ? table : name + "." + join(c.keys);
		columns.add(c);
		return c;
	}

	private static String join(String[] keys) {
		StringBuilder sb = new StringBuilder();
		for (String k : keys) {
			sb.append(sb.length() == 0 ? "" : ".").append(k);
		}
		return sb.toString();
	}

	/**
	 * Trims and drops a trailing asc/desc word: "id desc" gives "id".
	 */
	public static String normalizeName(String name) {
		String n = name.trim();
		String l = n.toLowerCase();
		if (l.endsWith(" desc") || l.endsWith(" asc")) {
			// Cuts at the last space, so "first name desc" gives "first name".
			n = n.substring(0, n.lastIndexOf(' ')).trim();
		}
		return n;
	}

	/**
	 * A new TableSchema for DbTransaction.putTable; its roots are assigned there.
	 */
	public TableSchema toSchema() {
		TableSchema t = new TableSchema();
		t.name = name;
		t.autoIdColumn = autoIdColumn;
		t.buckets = new TableSchema.Column[columns.size()];
		for (int i = 0; i < t.buckets.length; i++) {
			TableSchema.Column s = columns.get(i), c = new TableSchema.Column();
			c.table = s.table;
			c.flags = s.flags;
			// The key, direction and type arrays are shared with this TableDef, not copied. id
			// keeps its default BlockId.ZERO until putTable assigns a root.
			c.keys = s.keys;
			c.desc = s.desc;
			c.types = s.types;
			t.buckets[i] = c;
		}
		return t;
	}
}
