/*
 * An unchecked exception; LocalDatabase.getStatus creates one when there is no transaction
 * manager.
 */
package zalsaTix.LocalServer.E;

public class DatabaseShutdownException extends RuntimeException {

    public DatabaseShutdownException(String msg) {
        super(msg);
    }
}
