/*
 * A KeyValueMap with three of its constructors and nothing added; order and behaviour are
 * inherited.
 */
package zalsaTix.bytecodes;

public class PairMap<K, V> extends KeyValueMap<K, V> {
	public PairMap() {
	}

	public PairMap(int capacity) {
		super(capacity);
	}

	public PairMap(KeyValueMap<K, V> other) {
		super(other);
	}
}
