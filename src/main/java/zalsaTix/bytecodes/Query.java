/*
 * Reads fall back to the session through openPage when no private copy exists. getForWrite copies
 * a page once and serves that copy from then on. createNew hands out decreasing negative ids, and
 * release drops every private page, so the overlay starts empty again.
 */
package zalsaTix.bytecodes;

import java.util.HashMap;

/**
 * A private overlay: changed and new pages stay here and never reach the session, so the same
 * work can be replayed later on a CursorView.
 */
public class Query<T> extends QueryBase<T> {
	private final HashMap<Long, SortedPage<T>> pages = new HashMap<Long, SortedPage<T>>();
	private long lastTemp = 0;

	public Query(Class<T> type, CacheManager.Session store, ObjectSerializer<T> factory) {
		super(type, store, factory);
	}

	@Override
	public SortedPage<T> read(long pageId) {
		SortedPage<T> page = pages.get(pageId);
		return page != null ? page : openPage(pageId);
	}

	@Override
	public SortedPage<T> getForWrite(long pageId) {
		SortedPage<T> page = pages.get(pageId);
		if (page == null) {
			// The session's page is shared and never changed; copyOnWrite gives an unshared copy
			// that can be edited.
			page = openPage(pageId).copyOnWrite(true);
			pages.put(pageId, page);
		}
		return page;
	}

	@Override
	public SortedPage<T> createNew() {
		// Temporary negative ids; nothing is allocated in the store.
		SortedPage<T> page = new SortedPage<T>(toBlockId(--lastTemp), factory);
		// lastTemp was already decremented, so the map key matches the page's id: the first new
		// page is -1, the next -2.
		pages.put(lastTemp, page);
		return page;
	}

	@Override
	public void delete(long pageId) {
		// Only forgets the private copy; a later read falls back to the session's page.
		pages.remove(pageId);
	}

	public void release() {
		pages.clear();
	}
}
