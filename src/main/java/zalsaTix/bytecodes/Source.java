/*
 * Page store for one tree: pages are read by id, taken for change, created or deleted, and block()
 * makes a new tree's root through createNew.
 */
package zalsaTix.bytecodes;

/**
 * The pages of one tree by page id (the block's msb). Pages taken with getForWrite or createNew may
 * be changed in place.
 */
public interface Source<T> {
	SortedPage<T> read(long pageId);

	SortedPage<T> getForWrite(long pageId);

	SortedPage<T> createNew();

	void delete(long pageId);

	/**
	 * Creates the root of a new empty tree.
	 */
	default Addressable block() {
		return createNew();
	}
}
