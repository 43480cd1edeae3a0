/*
 * Pairs a database with a fixed destination address so callers need not pass the address again.
 */
package zalsaTix.LocalServer;

/**
 * A database and a destination address; cube() opens a box on them.
 */
public class AutoBox {

    protected final Database database;
    protected final long destAddress;

    public AutoBox(Database database, long destAddress) {
        this.database = database;
        this.destAddress = destAddress;
    }

    public Database getDatabase() {
        return database;
    }

    /**
     * Delegates to Database.cube with the stored address.
     */
    public Box cube() {
        return database.cube(destAddress);
    }
}
