/*
 * Holds one cached page under a BlockId. It keeps a lazily built decoded value (PageLoader), an
 * encoded form (PageWriter) made from that value, and an optional raw buffer of key.lsb bytes.
 * Reads fill the buffer through write, and loadValue later turns it into a value, dropping the
 * buffer once the entry is marked compressed.
 */
package zalsaTix.bytecodes;

public class CacheEntry implements ByteSink, Addressable {
	public boolean dirty = false;
	public boolean compressed = false;
	public EntryState state;
	private volatile PageLoader value;

	public final void setEncoded(PageWriter encoded) {
		this.encoded = encoded;
	}

	public final void setValue(PageLoader value) {
		this.value = value;
	}

	private PageWriter encoded;

	private final BlockId key;

	private byte[] bytes;

	/**
	 * Double-checked creation: the volatile value is read without a lock, then checked again under
	 * the entry's monitor, so factory.create runs at most once per entry.
	 */
	public final PageLoader loadValue(PageFactory factory) {

		if (value != null) {
			return value;
		}

		synchronized (this) {
			if (value != null) {
				return value;
			}
			value = factory.create(this);
			if (compressed) {
				bytes = null;
			}
		}
		return value;
	}

	public final PageWriter getEncoded(ArrayStream buffer) {
		if (encoded == null) {
			encoded = value.load(this, buffer);
		}
		return encoded;
	}

	public final void clearEncoded() {
		encoded = null;
	}

	public CacheEntry(BlockId key, PageLoader value) {
		this.key = key;
		bytes = null;
		this.value = value;
	}

	public CacheEntry(BlockId key, PageWriter encoded) {
		this.key = key;
		this.encoded = encoded;
		bytes = new byte[key.lsb];
	}

	public final byte[] getBytes() {
		return bytes;
	}

	public final ArrayStream getBuffer() {

		if (bytes == null) {
			Errors.fail();
		}
		return new ArrayStream(bytes);
	}

	@Override
	public final long getSize() {
		return key.lsb;
	}

	@Override
	public final BlockId getId() {
		return key;
	}

	@Override
	public final void write(long pos, byte[] source, int index, int len) {
		// pos is absolute. For example, with msb 4096 and pos 4160 the bytes land at bytes[64].
		int np = (int) (pos - key.msb);
		ArrayUtil.copy(source, index, bytes, np, len);
	}

	/**
	 * Session.markDeleted stages this subclass for a deleted key.
	 */
	public static class DefaultEntry extends CacheEntry {
		public DefaultEntry(BlockId key) {
			super(key, ConstantLoader.EMPTY);
		}
	}

	public static class EmptyEntry extends CacheEntry {
		public EmptyEntry(BlockId key) {
			super(key, (PageLoader) null);
		}
	}

}
