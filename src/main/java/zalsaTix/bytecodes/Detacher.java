/*
 * Lets a field be cleared as field = detach(field), and picks the release call by type: flush for
 * a Releasable, Dispose for an IBStream, close for a Closeable, nothing otherwise.
 */
package zalsaTix.bytecodes;

import java.io.Closeable;
import java.io.IOException;

import zalsaTix.LocalServer.IO.IBStream;

/** Releases a resource and returns null, so a field can be cleared in one line. */
public final class Detacher {

	public static <T> T detach(T o) {
		try {
			if (o instanceof Releasable) {
				((Releasable) o).flush();
			} else if (o instanceof IBStream) {
				((IBStream) o).Dispose();
			} else if (o instanceof Closeable) {
				((Closeable) o).close();
			}
		} catch (IOException e) {
			// An IOException from close leaves as an unchecked exception.
			throw Errors.wrap(e);
		}
		return null;
	}
}
