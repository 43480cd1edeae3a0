package zalsaTix.bytecodes;

/**
 * A read view over the schema current when it was taken.
 */
public final class ReaderView {
	final TableIndex schema;

	public ReaderView(TableIndex schema) {
		this.schema = schema;
	}
}
