/*
 * Table definitions keyed by their name; adding a definition under an existing name replaces the
 * old one and keeps its position.
 */
package zalsaTix.bytecodes;

/**
 * The declared tables, by table name.
 */
public final class MetadataMap extends KeyValueMap<String, TableDef> {

	public void add(TableDef def) {
		putNew(def.name, def);
	}
}
