/*
 * The constructor accepts a TableIndex and stores nothing from it.
 */
package zalsaTix.bytecodes;

public final class ReaderView {
	public ReaderView(TableIndex schema) {
	}
}
