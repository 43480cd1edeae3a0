package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;

/**
 * Holds the name-to-table tree rooted at tableId, plus a TableIndex built by scanning that tree.
 */
public final class TableDirectory
{
	/**
	 * Volatile so getIndex callers see the index published whole by rebuildIndex.
	 */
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

	public BlockId loadTableId(CacheManager.Session cm)
	{
		this.tableId = BlockId.fromRef(QueryFactory.createRecord(cm).root().block());
		return tableId;
	}

	/**
	 * Changing the root rescans the tree at once and replaces the index.
	 */
	public void setTableId(CacheManager.Session cm, BlockId tableId)
	{
		this.tableId = tableId;
		rebuildIndex(cm);
	}
	private Serializer<TableInfo> tables = new CodecSerializer<TableInfo>(TableInfo.SERIALIZER);

	public TableList collectTables(CacheManager.Session cm)
	{
		TableList tds = new TableList();
		OptionalResultTree<NamedEntry> tree = openTree(cm);
		PageStore pm = PageStore.of(cm);
		for (NamedEntry te : IterableAdapter.wrap(tree.scan(false)))
		{
			TableInfo blockRef = pm.read(te.id, tables);
			tds.add(blockRef);
			// The stored table name must match its tree key; the table is already added to the
			// list before this check.
			if (!te.name.equals(blockRef.name))
			{
				Errors.fail();
			}
		}
		return tds;
	}

	private void assignBlockId(CacheManager.Session cm, TableInfo.Bucket bucket)
	{
		BlockId bucketId = BlockId.fromRef(QueryFactory.createKeyed(new BucketKey(bucket), cm, bucket.keyComparator).root().block());
		// Only an unassigned bucket may take an id; a second assignment fails.
		if (bucket.id.isEmpty())
		{
			bucket.id = bucketId;
		}
		else
		{
			Errors.fail();
		}
	}

	public void putTable(CacheManager.Session cm, String tableName, TableInfo table)
	{
		if (!tableName.equals(table.name))
		{
			Errors.fail();
		}
		// Ids are reset to ZERO first so assignBlockId accepts each bucket.
		for (TableInfo.Bucket b : table.buckets)
		{
			b.id = BlockId.ZERO;
			assignBlockId(cm, b);
		}

		OptionalResultTree<NamedEntry> tree = openTree(cm);
		// The record is stored before its id is entered under the name; a tree insert that is not
		// OK, such as a duplicate name, fails.
		BlockId id = PageStore.of(cm).insert(table, tables, null, 0);
		NamedEntry e = new NamedEntry();
		e.name = tableName;
		e.id = id;
		CommitResult r = tree.insert(e);
		if (r != CommitResult.OK)
		{
			Errors.fail();
		}
	}

	private OptionalResultTree<NamedEntry> openTree(CacheManager.Session cm)
	{
		return QueryFactory.createHandle(QueryFactory.createRecord(cm).root(), tableId, NamedEntry.COMPARATOR);
	}

	public boolean removeTable(CacheManager.Session cm, String name)
	{
		OptionalResultTree<NamedEntry> tree = openTree(cm);
		NamedEntry e = new NamedEntry();
		e.name = name;
		// The tree compares names only, so the id is a placeholder.
		e.id = BlockId.ZERO;
		OptionalResult<NamedEntry> nr = tree.remove(e);
		if (nr.present)
		{
			NamedEntry ek = nr.value;
			PageStore pm = PageStore.of(cm);
			TableInfo table = pm.read(ek.id, tables);
			for (TableInfo.Bucket b : table.buckets)
			{
				if (b.id.isEmpty())
				{
					Errors.fail();
				}
				pm.remove(b.id);
			}
			// Bucket blocks are freed before the table record. Removing an absent name goes to
			// Errors.fail.
			pm.remove(ek.id);
			return true;
		}
		else
		{
			Errors.fail();
		}
		return false;
	}

	public void rebuildIndex(CacheManager.Session cm)
	{
		TableIndex index = new TableIndex();
		TableList found = collectTables(cm);
		for (TableInfo t : found.items())
		{
			index.add(t);
		}
		index.build();
		// Built fully in a local before this one assignment.
		this.index = index;
	}
}
