/*
 * Returns the format version number written to database headers.
 */
package zalsaTix;

/**
 * File format version, stored in the database header.
 */
public final class zalsaTixVersion {

    public static int Version() {
        return 1;
    }
}
