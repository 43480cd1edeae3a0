/*
 * An unchecked exception that carries only a message string.
 */
package zalsaTix.LocalServer.E;

public class BoxDBVersionException extends RuntimeException {

    public BoxDBVersionException(String msg) {
        super(msg);
    }
}
