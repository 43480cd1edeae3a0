/*
 * Converts between record objects and index keys, using the key column names of one index tree.
 * fetch reads each named property through PropertyAccessor and returns a scalar or an Object[],
 * which is the key shape Catalog encodes. extract goes the other way: it creates an instance of
 * the target type and sets each key column from the matching key part.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.Local;

import java.util.HashMap;

/**
 * Reads the key of one index tree from a record object (bean, Map or Local), and builds an object
 * back from a key for key-only tables.
 */
public final class Fetcher {

	final String[] keys;

	public Fetcher(TableSchema.Column column) {
		this.keys = column.keys;
	}

	/**
	 * A scalar for one key column, otherwise an Object[]; FNoneObject.Value when a column is
	 * missing. An item that already is a key is returned as it is.
	 */
	public Object fetch(Object item) {
		// Null, arrays and plain values are taken to be keys already, so a record of a plain-value
		// type is never read column by column.
		if (item == null || item instanceof Object[] || ValueType.forClass(item.getClass()).isPlainValue()) {
			return item;
		}
		PropertyAccessor pa = PropertyAccessor.forClass(item.getClass());
		Object[] parts = new Object[keys.length];
		for (int i = 0; i < keys.length; i++) {
			parts[i] = pa.getValue(item, keys[i]);
			// A single missing column ends the whole fetch, so callers get FNoneObject.Value
			// rather than a partial key.
			if (parts[i] == FNoneObject.Value) {
				return FNoneObject.Value;
			}
		}
		return parts.length == 1 ? parts[0] : parts;
	}

	@SuppressWarnings("unchecked")
	public <T> T extract(Class<T> type, Object key) {
		if (type == Object.class || ValueType.forClass(type).isPlainValue()) {
			return (T) key;
		}
		T obj;
		try {
			// Local and map interfaces get a concrete instance, and any other type needs an
			// accessible no-argument constructor for newInstance.
			obj = type == Local.class ? (T) new Local() : PropertyAccessor.isMapType(type)
					&& type.isInterface() ? (T) new HashMap<String, Object>() : type.newInstance();
		} catch (Throwable err) {
			return Errors.rethrow(err);
		}
		PropertyAccessor pa = PropertyAccessor.forClass(type);
		Object[] parts = key instanceof Object[] ? (Object[]) key : new Object[] { key };
		for (int i = 0; i < keys.length; i++) {
			pa.setValue(obj, keys[i], parts[i]);
		}
		return obj;
	}
}
