/*
 * The outcome of a commit; Assert uses the constant's name as the exception message.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.E.CommitException;

public enum CommitResult {
    OK, Duplicate, Conflict, IndexConstraint;

    /**
     * Throws CommitException unless OK.
     */
    public void Assert() {
        if (this != OK) {
            throw new CommitException(toString());
        }
    }
}
