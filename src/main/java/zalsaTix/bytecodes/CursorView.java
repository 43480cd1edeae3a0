/*
 * Page access on a cache session: pages are read and deleted by id, a new page is built from a
 * freshly created record, and a shared page is copied before it is handed out for writing.
 */
package zalsaTix.bytecodes;

public class CursorView<T> extends QueryBase<T> {
	private boolean forWrite;

	public CursorView(Class<T> type, CacheManager.Session store, ObjectSerializer<T> factory, boolean forWrite) {
		super(type, store, factory);
		this.forWrite = forWrite;

	}

	@Override
	public void delete(long pageId) {
		BlockId id = toBlockId(pageId);
		this.store.markDeleted(id);
	}

	@Override
	public SortedPage<T> read(long pageId) {
		return this.openPage(pageId);
	}

	@Override
	public SortedPage<T> createNew() {
		BlockId info = toBlockId(0);
		CacheEntry entry = this.store.createRecord(info.lsb ,null);
		SortedPage<T> page = this.bytePageConvert.loadPage(entry.getId());
		// The loaded page is written back into the record that was created empty just above.
		this.store.updateRecord(entry.getId(), page);
		return page;
	}

	@Override
	public SortedPage<T> getForWrite(long pageId) {
		SortedPage<T> page = this.read(pageId);
		if (page.shared) {
			page = page.copyOnWrite(this.forWrite);
			this.store.updateRecord(page.getId(), page);
		}
		return page;
	}
}
