/*
 * Holds a value type, serializer, cache session and optional name, and turns them into page views
 * or queries: the read-only and writable CursorViews differ only in the forWrite flag used for
 * copy-on-write, and openCursor builds a Query over the same three values. The static helpers fix
 * the type and serializer for EntityArgs, BlockId and NamedEntry, and only createKeyed sets a
 * name.
 */
package zalsaTix.bytecodes;

public class QueryFactory<T> {
	Class<T> type;
	ObjectSerializer<T> factory;
	CacheManager.Session store;
	String name;

	@SuppressWarnings("unchecked")
	public static QueryFactory<EntityArgs> createKeyed(
			ObjectSerializer<EntityArgs> factory, CacheManager.Session store, String name) {
		return new QueryFactory<EntityArgs>(EntityArgs.class, factory, store,
				name);
	}

	@SuppressWarnings("unchecked")
	public static QueryFactory<BlockId> createInfo(CacheManager.Session store) {
		return new QueryFactory<BlockId>(BlockId.class, BlockId.serializer,
				store, null);
	}

	public static QueryFactory<NamedEntry> createRecord(CacheManager.Session store) {
		return new QueryFactory<NamedEntry>(NamedEntry.class,
				NamedEntry.SERIALIZER, store, null);
	}

	public static <T> Handle<T> createHandle(Source<T> source, BlockId info,
			Comparer<T> cp) {
		return new Handle<T>(source, info, cp);
	}

	public QueryFactory(Class<T> type, ObjectSerializer<T> factory,
			CacheManager.Session store, String name) {
		this.type = type;
		this.factory = factory;
		this.store = store;
		this.name = name;
	}

	public CursorView<T> openReadOnly() {
		return new CursorView<T>(type, store, factory, false);
	}

	public CursorView<T> openWritable() {
		return new CursorView<T>(type, store, factory, true);
	}

	public Query<T> openCursor() {
		return new Query<T>(type, store, factory);
	}
}
