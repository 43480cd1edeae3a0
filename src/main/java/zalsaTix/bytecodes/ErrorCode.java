/*
 * Each kind throws IllegalStateException with its name and its arguments; fail is an alias of
 * raise.
 */
package zalsaTix.bytecodes;

import java.util.Arrays;

/** Error kinds that throw with their arguments. */
public enum ErrorCode {
	CLOSED, MODIFIED, SCHEMA, LIFECYCLE;

	public <T> T raise(Object... args) {
		throw new IllegalStateException(name() + " " + Arrays.deepToString(args));
	}

	public <T> T fail(Object... args) {
		return raise(args);
	}
}
