/*
 * An unchecked exception that CommitResult.Assert throws with the result's name.
 */
package zalsaTix.LocalServer.E;

public class CommitException extends RuntimeException {

    public CommitException(String msg) {
        super(msg);
    }
}
