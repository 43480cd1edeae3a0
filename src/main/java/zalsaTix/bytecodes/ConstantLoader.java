/*
 * A PageLoader that ignores the entry and buffer it is given and returns the PageWriter fixed at
 * construction; EMPTY returns a writer whose writeTo emits nothing.
 */
package zalsaTix.bytecodes;

public final class ConstantLoader implements PageLoader {
	public static final ConstantLoader EMPTY = new ConstantLoader(
			EmptyPageWriter.INSTANCE);

	final PageWriter writer;

	public ConstantLoader(PageWriter _writer) {
		this.writer = _writer;
	}

	@Override
	public PageWriter load(CacheEntry handle, BinaryBuffer buffer) {
		return this.writer;
	}

	public static class EmptyPageWriter implements PageWriter {
		public static final EmptyPageWriter INSTANCE = new EmptyPageWriter();

		@Override
		public void writeTo(ByteSink writer) {
		}
	}
}
