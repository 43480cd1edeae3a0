/*
 * Base of the page sources. A page id maps to a BlockId of PAGE_SIZE bytes, and openPage fetches
 * that session record and has its value loaded through PageConverter. The converter is passed as
 * the PageFactory, so decoding uses the owner's serializer.
 */
package zalsaTix.bytecodes;

/**
 * Reads tree pages from a session; each page is one PAGE_SIZE block whose msb is the page id.
 */
public abstract class QueryBase<T> implements Source<T> {
	public static final int PAGE_SIZE = 4096;

	protected final CacheManager.Session store;
	protected final ObjectSerializer<T> factory;
	protected final PageConverter<T> bytePageConvert;

	public QueryBase(Class<T> type, CacheManager.Session store, ObjectSerializer<T> factory) {
		this.store = store;
		this.factory = factory;
		// The converter only stores the owner, so it can be built before the subclass constructor
		// has run.
		this.bytePageConvert = new PageConverter<T>(this);
	}

	protected BlockId toBlockId(long pageId) {
		return BlockId.create(pageId, PAGE_SIZE);
	}

	protected SortedPage<T> openPage(long pageId) {
		return bytePageConvert.loadPage(toBlockId(pageId));
	}

	public static final class PageConverter<T> implements PageFactory {
		private final QueryBase<T> owner;

		PageConverter(QueryBase<T> owner) {
			this.owner = owner;
		}

		@SuppressWarnings("unchecked")
		public SortedPage<T> loadPage(BlockId id) {
			// The converter passes itself as the factory, so create decodes the bytes with the
			// owner's serializer.
			return (SortedPage<T>) owner.store.getRecord(id).loadValue(this);
		}

		@Override
		public PageLoader create(CacheEntry entry) {
			// Null entry bytes give an empty, unshared leaf, as SortedPage.decode handles.
			return SortedPage.decode(entry.getId(), owner.factory, entry.getBytes());
		}
	}
}
