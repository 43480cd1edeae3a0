/*
 * An unchecked exception that keeps a reference to the database it was raised for.
 */
package zalsaTix.LocalServer.E;

import zalsaTix.LocalServer.Database;

/**
 * Thrown when the schema cannot be applied; carries the opened database.
 */
public class UpdateException extends RuntimeException {

    public final Database database;

    public UpdateException(Database db, String msg) {
        super(msg);
        // getInstance throws this after the database is already in its map.
        database = db;
    }
}
