/*
 * Bit masks for table config flags; KEY_ONLY is bit 0, tested with a mask.
 */
package zalsaTix.bytecodes;

/**
 * Bits of TableDef.Config.flags.
 */
public final class Flags {
	public static final int KEY_ONLY = 1;

	/** True for a key-only tree: records are rebuilt from the key. */
	public static boolean isKeyOnly(int flags) {
		return (flags & KEY_ONLY) != 0;
	}
}
