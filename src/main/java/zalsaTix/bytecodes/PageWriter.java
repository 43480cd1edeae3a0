/*
 * SortedPage.load returns one that writes the page's whole block at the position given by its id.
 */
package zalsaTix.bytecodes;

/** Emits a page's bytes at absolute file positions. */
public interface PageWriter {
	void writeTo(ByteSink sink);
}
