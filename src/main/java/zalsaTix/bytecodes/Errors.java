/*
 * Static throw helpers whose generic return types let callers write return Errors.fail() where a
 * value is expected.
 */
package zalsaTix.bytecodes;

import java.lang.reflect.InvocationTargetException;

/** Throws for broken invariants; every method except wrap throws. */
public final class Errors {

	public static <T> T fail() {
		throw new IllegalStateException();
	}

	public static <T> T fail(String msg) {
		throw new IllegalStateException(msg);
	}

	public static <T> T raise() {
		throw new IllegalStateException();
	}

	public static <T> T raise(Throwable t) {
		throw new IllegalStateException(t);
	}

	/**
	 * Unwraps the InvocationTargetException of a reflective call, so the real cause is what
	 * escapes.
	 */
	public static <T> T handle(Throwable t) {
		if (t instanceof InvocationTargetException && t.getCause() != null) {
			t = t.getCause();
		}
		throw wrap(t);
	}

	/**
	 * An Error passes through unchanged, and any other checked throwable is wrapped in a
	 * RuntimeException.
	 */
	public static <T> T rethrow(Throwable t) {
		if (t instanceof Error) {
			throw (Error) t;
		}
		throw wrap(t);
	}

	public static <T> T fatal() {
		throw new Error("fatal");
	}

	/**
	 * A RuntimeException is returned as it is, so callers write throw wrap(t) and get either the
	 * original or a wrapper.
	 */
	public static RuntimeException wrap(Throwable t) {
		return t instanceof RuntimeException ? (RuntimeException) t
				: new RuntimeException(t);
	}
}
