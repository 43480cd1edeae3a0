/*
 * Holds one schema snapshot. add collects TableSchemas, then build derives two things: for every
 * index tree, a Config, Catalog and Fetcher plus a converter that opens a WriteSession on a cache
 * session; and for each table, the planner's Index. After build, lookups only read the three maps.
 */
package zalsaTix.bytecodes;

/**
 * The schema of one committed state: tables by name, and per index tree the factory of its
 * WriteSession. Replaced whole, never changed after build().
 */
public final class TableIndex {

	private final KeyValueMap<String, TableSchema> tables = new KeyValueMap<String, TableSchema>();
	private final KeyValueMap<String, Converter<CacheManager.Session, WriteSession>> converters = new KeyValueMap<String, Converter<CacheManager.Session, WriteSession>>();
	private final KeyValueMap<String, Index> indexes = new KeyValueMap<String, Index>();

	public void add(TableSchema table) {
		tables.putNew(table.name, table);
	}

	public void build() {
		// Only tables added before this call get converters and indexes.
		for (TableSchema t : tables.values()) {
			Index ix = new Index();
			for (TableSchema.Column c : t.columns()) {
				final TableDef.Config cfg = new TableDef.Config();
				cfg.name = c.table;
				cfg.rootId = c.id;
				// KEY_ONLY is the only Column flag passed on as session flags; primary and
				// increment go to their own fields.
				cfg.flags = c.isKeyOnly() ? Flags.KEY_ONLY : 0;
				cfg.primary = c.isPrimary();
				cfg.autoId = c.isIncrement();
				// Catalog and Fetcher are made once per tree and shared by every WriteSession the
				// converter opens.
				final Catalog catalog = new Catalog(c);
				final Fetcher fetcher = new Fetcher(c);
				converters.putNew(c.table, new Converter<CacheManager.Session, WriteSession>() {
					@Override
					public WriteSession apply(CacheManager.Session s) {
						return new WriteSession(s, cfg, catalog, fetcher);
					}
				});
				ix.defs.add(new Index.Def(c.table, c.isPrimary(), c.keys));
				if (c.isPrimary()) {
					// Also records key-only status in the process-wide TableRules map.
					TableRules.note(t.name, c.isKeyOnly());
				}
			}
			indexes.putNew(t.name, ix);
		}
	}

	public OptionalResult<TableSchema> find(String table) {
		TableSchema t = tables.get(table);
		return t == null ? OptionalResult.<TableSchema> empty() : OptionalResult.of(t);
	}

	public java.util.Collection<TableSchema> tables() {
		return tables.values();
	}

	/** null for an unknown tree name. */
	public Converter<CacheManager.Session, WriteSession> converter(String bucket) {
		return converters.get(bucket);
	}

	/** The planner's view of a table's trees. */
	public OptionalResult<Index> index(String table) {
		Index ix = indexes.get(table);
		return ix == null ? OptionalResult.<Index> empty() : OptionalResult.of(ix);
	}
}
