/*
 * Abstract command, run by calling its single no-argument Exe method.
 */
package zalsaTix.bytecodes;

public abstract class Command {
    public abstract void Exe();
}
