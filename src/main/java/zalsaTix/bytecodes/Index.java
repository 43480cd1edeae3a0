/*
 * Lightweight description of a table's indexes for the planner: each Def has a name, a primary
 * flag and its key columns. defaultDef scans defs in the order they were added and returns the
 * first Def flagged primary, so if several are flagged, the earliest one wins.
 */
package zalsaTix.bytecodes;

/**
 * The indexes of one table as the planner sees them: one Def per index tree, with its key columns
 * in key order.
 */
public final class Index {

    public final ObjectList<Def> defs = new ObjectList<Def>();

    /**
     * The primary index; null when there is none.
     */
    public Def defaultDef() {
        for (Def d : defs) {
            if (d.isPrimary()) {
                return d;
            }
        }
        return null;
    }

    public static final class Def {
        public final String name;
        public final Column[] columns;
        final boolean primary;

        public Def(String name, boolean primary, String... columns) {
            this.name = name;
            this.primary = primary;
            // Column names become Column objects in the order given, which is taken as the key
            // order.
            this.columns = new Column[columns.length];
            for (int i = 0; i < columns.length; i++) {
                this.columns[i] = new Column(columns[i]);
            }
        }

        public boolean isPrimary() {
            return primary;
        }
    }

    public static final class Column {
        public final String name;

        public Column(String name) {
            this.name = name;
        }
    }
}
