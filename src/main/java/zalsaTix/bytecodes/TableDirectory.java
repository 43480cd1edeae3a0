/*
 * Keeps the table catalog: a tree of name entries rooted at tableId, each pointing at a schema
 * page in the PageStore, plus a cached TableIndex built from every schema. putTable gives each
 * bucket a new keyed block, stores the schema page and adds its name entry; removeTable undoes
 * this, removing bucket and schema pages. Neither updates index, which changes only through
 * rebuildIndex, setTableId, or clearIndex followed by getSnapshot.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;

public final class TableDirectory
{
	private volatile TableIndex index;
	public TableIndex getIndex()
	{
		return index;
	}
	public void clearIndex()
	{
		index = null;
	}
	private BlockId tableId = BlockId.ZERO;

	/**
	 * Points at a newly opened writable record block without rebuilding index.
	 */
	public BlockId loadTableId(CacheManager.Session cm)
	{
		this.tableId = BlockId.fromRef(QueryFactory.createRecord(cm).openWritable().block());
		return tableId;
	}

	public void setTableId(CacheManager.Session cm, BlockId tableId)
	{
		this.tableId = tableId;
		rebuildIndex(cm);
	}
	private Serializer<TableSchema> schemaSerializer = new CodecSerializer<TableSchema>(TableSchema.SERIALIZER);

	public ObjectList<TableSchema> collectTables(CacheManager.Session cm)
	{
		ObjectList<TableSchema> tds = new ObjectList<TableSchema>();
		Handle<NamedEntry> tree = openTree(cm);
		PageStore pm = PageStore.of(cm);
		for (NamedEntry te : IterableAdapter.wrap(tree.scan(false)))
		{
			TableSchema table = pm.read(te.id, schemaSerializer);
			tds.add(table);
			// Each schema's stored name must equal the name it is filed under.
			if (!te.name.equals(table.name))
			{
				Errors.fail();
			}
		}
		return tds;
	}

	private void assignBlockId(CacheManager.Session cm, TableSchema.Column bucket)
	{
		// The keyed block is created before the check; putTable resets each bucket id to ZERO
		// first, so the check passes there.
		BlockId bucketId = BlockId.fromRef(QueryFactory.createKeyed(new Catalog(bucket), cm, bucket.table).openWritable().block());
		if (bucket.id.isEmpty())
		{
			bucket.id = bucketId;
		}
		else
		{
			Errors.fail();
		}
	}

	public void putTable(CacheManager.Session cm, String tableName, TableSchema table)
	{
		if (!tableName.equals(table.name))
		{
			Errors.fail();
		}
		for (TableSchema.Column b : table.buckets)
		{
			b.id = BlockId.ZERO;
			assignBlockId(cm, b);
		}

		Handle<NamedEntry> tree = openTree(cm);
		BlockId id = PageStore.of(cm).insert(table, schemaSerializer, null, 0);
		NamedEntry e = new NamedEntry();
		e.name = tableName;
		e.id = id;
		CommitResult r = tree.insert(e);
		if (r != CommitResult.OK)
		{
			Errors.fail();
		}
	}

	private Handle<NamedEntry> openTree(CacheManager.Session cm)
	{
		return QueryFactory.createHandle(QueryFactory.createRecord(cm).openWritable(), tableId, NamedEntry.COMPARATOR);
	}

	public boolean removeTable(CacheManager.Session cm, String name)
	{
		Handle<NamedEntry> tree = openTree(cm);
		// A ZERO id is enough for the lookup because the tree compares names only.
		NamedEntry e = new NamedEntry();
		e.name = name;
		e.id = BlockId.ZERO;
		OptionalResult<NamedEntry> nr = tree.remove(e);
		if (nr.present)
		{
			NamedEntry ek = nr.value;
			PageStore pm = PageStore.of(cm);
			TableSchema table = pm.read(ek.id, schemaSerializer);
			for (TableSchema.Column b : table.buckets)
			{
				if (b.id.isEmpty())
				{
					Errors.fail();
				}
				pm.remove(b.id);
			}
			pm.remove(ek.id);
			return true;
		}
		else
		{
			// A missing name goes to Errors.fail, and false is returned if that call returns.
			Errors.fail();
		}
		return false;
	}

	/**
	 * The current index; a new database has none until its first schema commit, so it is built.
	 */
	public TableIndex getSnapshot(CacheManager.Session cm)
	{
		if (index == null)
		{
			rebuildIndex(cm);
		}
		return index;
	}

	public void rebuildIndex(CacheManager.Session cm)
	{
		// Building into a local and assigning once means readers of the volatile field see either
		// the old index or a complete new one.
		TableIndex index = new TableIndex();
		ObjectList<TableSchema> found = collectTables(cm);
		for (TableSchema t : found)
		{
			index.add(t);
		}
		index.build();
		this.index = index;
	}
}
