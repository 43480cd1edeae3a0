package zalsaTix.bytecodes;

/** A Releasable swap holder. */
public interface Swappable extends Releasable {
}
