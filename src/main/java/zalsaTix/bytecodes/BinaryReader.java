/*
 * Names the reading role and adds nothing beyond DataReader itself.
 */
package zalsaTix.bytecodes;

public interface BinaryReader extends DataReader {
}
