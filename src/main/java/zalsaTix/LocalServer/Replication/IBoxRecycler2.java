package zalsaTix.LocalServer.Replication;

/**
 * Notifies replication of database changes.
 */
public abstract class IBoxRecycler2 extends IBoxRecycler {
    /**
     * database is receiving replications.
     */
    public void onReceiving(Socket socket) {
    }

    /**
     * database is flushed.
     */
    public void onFlushed(Socket socket) {
    }
}
