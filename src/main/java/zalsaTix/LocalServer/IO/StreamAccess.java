/*
 * File streams open in mode r for Read and rw otherwise.
 */
package zalsaTix.LocalServer.IO;

public enum StreamAccess {
    Read, ReadWrite
}
