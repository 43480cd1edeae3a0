/*
 * An unchecked exception that carries only a message string.
 */
package zalsaTix.LocalServer.E;

public class OverLimitedException extends RuntimeException {

    public OverLimitedException(String msg) {
        super(msg);
    }
}
