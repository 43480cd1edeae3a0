/*
 * Looks up a table's index in the transaction's schema; an unknown name is reported through
 * Diagnostics.Schema with the table name as its only argument.
 */
package zalsaTix.bytecodes;

/**
 * IndexSource over the schema of one transaction. An unknown table fails with its name.
 */
public final class QueryContext implements IndexSource {

    final DbTransaction tx;

    public QueryContext(DbTransaction tx) {
        this.tx = tx;
    }

    @Override
    public OptionalResult<Index> find(String table) {
        OptionalResult<Index> found = tx.getSchema().index(table);
        if (!found.present) {
            return Diagnostics.Schema.fail(new Object[] { table });
        }
        return found;
    }
}
