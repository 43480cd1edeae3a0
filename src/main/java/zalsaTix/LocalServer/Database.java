/*
 * Abstract database tied to a fixed local address; the cube and get overloads default destAddress
 * to 0 and the tag to null.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.Replication.IBStreamReader;
import zalsaTix.LocalServer.Replication.IBoxRecycler;

import java.io.Closeable;
import java.util.HashMap;

public abstract class Database implements Closeable {

    private final long localAddress;

    public Database(long localAddress) {
        this.localAddress = localAddress;
    }

    public final long localAddress() {
        return localAddress;
    }

    public final Box cube() {
        return cube(0);
    }

    public final Box cube(long destAddress) {
        return cube(destAddress, null);
    }

    public final Box cube(long destAddress, byte[] tag) {
        return cubeImpl(destAddress, tag);
    }

    /**
     * All three cube overloads end here; subclasses create the Box.
     */
    protected abstract Box cubeImpl(long destAddress, byte[] tag);

    public final AutoBox get() {
        return get(0);
    }

    public final AutoBox get(long destAddress) {
        // Builds a new AutoBox on every call; nothing is cached.
        return new AutoBox(this, destAddress);
    }

    public abstract IBoxRecycler getBoxRecycler();

    public abstract IBStreamReader createFileReader();

    public abstract HashMap<String, Object> getSchemata();

    public abstract DBStatus getStatus();

    @Override
    public abstract void close() throws RuntimeException;
}
