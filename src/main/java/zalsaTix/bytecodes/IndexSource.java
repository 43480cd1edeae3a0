/*
 * Looks up a table's Index by table name, wrapped in an OptionalResult.
 */
package zalsaTix.bytecodes;

/**
 * Gives the planner the indexes of a table.
 */
public interface IndexSource {
    OptionalResult<Index> find(String table);
}
