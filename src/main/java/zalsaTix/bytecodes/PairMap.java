package zalsaTix.bytecodes;

import java.util.Map;

/** KeyValueMap under its other name. */
public class PairMap<K, V> extends KeyValueMap<K, V> {
	public PairMap() {
	}

	public PairMap(int capacity) {
		super(capacity);
	}

	public PairMap(KeyValueMap<K, V> other) {
		super(other);
	}

	public PairMap(Map<K, V> other) {
		super(other);
	}
}
