package zalsaTix.LocalServer.Replication;

import java.io.Closeable;

/**
 * Notifies replication of database changes.
 */
public abstract class IBoxRecycler implements Closeable {
    /**
     * Default does nothing, so subclasses override only the callbacks they need.
     */
    public void onReceived(Socket socket, BoxData outBox, boolean normal) {
    }
}
