/*
 * An immutable key and value pair; the constructor checks nothing, so either may be null.
 */
package zalsaTix.bytecodes;

public final class KeyedValue<K, V> {
	private final K key;
	private final V value;

	public KeyedValue(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K key() {
		return key;
	}

	public V value() {
		return value;
	}
}
