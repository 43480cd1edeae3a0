/*
 * Suitable takes a block position and length and answers yes or no.
 */
package zalsaTix.LocalServer.IO;

/**
 * A stream that may refuse some block positions.
 */
public interface IPartitionStream extends IBStream {

    boolean Suitable(long position, int length);
}
