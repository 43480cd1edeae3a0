/*
 * Holds a database's box count and any shutdown error.
 */
package zalsaTix.LocalServer;

public final class DBStatus {
    
    public int BoxCount;
    public Throwable Shutdown;
}
