package zalsaTix.LocalServer.Replication;

/**
 * Notifies replication of database changes.
 */
public abstract class IBoxRecycler3 extends IBoxRecycler2 {
    /**
     * whether this recycler is enabled.
     */
    public boolean enabled() {
        // Default is enabled.
        return true;
    }
}
