/*
 * Wraps one LinkedHashMap, so keys(), values() and iteration follow first-insertion order, and
 * overwriting a key keeps its old position. Every call works on whatever map the field holds at
 * that moment. putCopy instead builds a new map and swaps the field, so a caller still holding the
 * old map sees a fixed snapshot.
 */
package zalsaTix.bytecodes;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** An insertion-ordered map. */
public class KeyValueMap<K, V> implements Iterable<Map.Entry<K, V>> {
	/**
	 * Replaced as a whole by putCopy, which is why it is volatile rather than final.
	 */
	private volatile LinkedHashMap<K, V> map;

	public KeyValueMap() {
		map = new LinkedHashMap<K, V>();
	}

	public KeyValueMap(int capacity) {
		map = new LinkedHashMap<K, V>(capacity);
	}

	public KeyValueMap(KeyValueMap<K, V> other) {
		map = new LinkedHashMap<K, V>(other.map);
	}

	public KeyValueMap(Map<K, V> other) {
		map = new LinkedHashMap<K, V>(other);
	}

	public V get(K key) {
		return map.get(key);
	}

	public V put(K key, V value) {
		return map.put(key, value);
	}

	/** Inserts or overwrites; the newer value wins. */
	public void putNew(K key, V value) {
		map.put(key, value);
	}

	/** Copy-on-write insert, safe for readers without a lock. */
	public synchronized void putCopy(K key, V value) {
		// The copy keeps the order; a new key is appended at the end, and an existing key keeps
		// its place with the new value.
		LinkedHashMap<K, V> m = new LinkedHashMap<K, V>(map);
		m.put(key, value);
		map = m;
	}

	public boolean containsKey(K key) {
		return map.containsKey(key);
	}

	public int size() {
		return map.size();
	}

	public void clear() {
		map.clear();
	}

	public Collection<K> keys() {
		// A live view of the map held at this call; after putCopy swaps the field, the view still
		// shows the old map.
		return map.keySet();
	}

	public Collection<V> values() {
		return map.values();
	}

	@Override
	public Iterator<Map.Entry<K, V>> iterator() {
		return map.entrySet().iterator();
	}
}
