/*
 * Produces the PageWriter that emits a cached page's bytes, given the cache entry and a buffer.
 */
package zalsaTix.bytecodes;

public interface PageLoader {
	PageWriter load(CacheEntry handle, BinaryBuffer buffer);
}
