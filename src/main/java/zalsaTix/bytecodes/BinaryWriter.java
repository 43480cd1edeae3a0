/*
 * Names the writing role and adds nothing beyond DataWriter itself.
 */
package zalsaTix.bytecodes;

public interface BinaryWriter extends DataWriter {
}
