/*
 * Implemented by QueryBase.PageConverter, which turns an entry's bytes into a SortedPage.
 */
package zalsaTix.bytecodes;

/** Decodes an entry's stored bytes into its page. */
public interface PageFactory {
	PageLoader create(CacheEntry entry);
}
