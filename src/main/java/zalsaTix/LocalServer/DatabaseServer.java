/*
 * Base server whose getInstance defaults the address to 1 and returns null unless overridden.
 */
package zalsaTix.LocalServer;

import java.io.Closeable;

/**
 * abstract database server
 */
public abstract class DatabaseServer implements Closeable {

    public Database getInstance() {
        return getInstance(1);
    }

    public Database getInstance(long localAddress) {
        return null;
    }
}
