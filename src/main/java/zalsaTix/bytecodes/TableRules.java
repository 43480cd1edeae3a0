/*
 * Process-wide record, shared by every TableIndex, of whether each table's primary tree is
 * key-only.
 */
package zalsaTix.bytecodes;

/**
 * Names of key-only tables (the key holds every property, so no record is stored), noted when a
 * TableIndex is built.
 */
public final class TableRules {
	private static final KeyValueMap<String, Boolean> keyOnly = new KeyValueMap<String, Boolean>();

	static void note(String table, boolean isKeyOnly) {
		keyOnly.putCopy(table, isKeyOnly);
	}

	public static boolean isKeyOnly(String table) {
		// An unknown table gives false.
		return keyOnly.get(table) == Boolean.TRUE;
	}
}
