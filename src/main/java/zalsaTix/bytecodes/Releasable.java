/*
 * One method, flush, with no arguments or result; what it writes is up to each implementation.
 */
package zalsaTix.bytecodes;

/** Release hook called by Detacher.detach. */
public interface Releasable {
	void flush();
}
