/*
 * ObjectList subclass that only forwards its three constructors to ObjectList.
 */
package zalsaTix.bytecodes;

import java.util.Collection;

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
