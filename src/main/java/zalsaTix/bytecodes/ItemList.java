package zalsaTix.bytecodes;

import java.util.Collection;

/** ObjectList under its other name. */
public class ItemList<T> extends ObjectList<T> {
	public ItemList() {
	}

	public ItemList(int capacity) {
		super(capacity);
	}

	public ItemList(Collection<? extends T> c) {
		super(c);
	}
}
