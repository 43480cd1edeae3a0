/*
 * Base for swap stores, holding a swap-file buffer built from the config's SwapFileBuffer setting
 * and a recycler. create returns LastSwapStore when the config's swap type is Last and
 * FirstSwapStore otherwise. flush drops both references, so getBuffer and getRecycler return null
 * afterwards. firstUnit needs units() to return at least one element.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.SwapType;

public abstract class SwapStore implements Swappable {
    BinaryBuffer buffer;
    IBoxRecycler recycler;

    public SwapStore(DatabaseConfig conf, IBoxRecycler _recycler) {
        this.buffer = BufferFactory.createSwapFileBuffer(conf.SwapFileBuffer);
        this.recycler = _recycler;
    }

    protected BinaryBuffer getBuffer() {
        return buffer;
    }

    protected IBoxRecycler getRecycler() {
        return recycler;
    }

    @Override
    public void flush() {
        buffer = null;
        recycler = null;
    }

    public abstract boolean isEmpty();

    public SwapUnit firstUnit() {
        return this.units()[0];
    }

    public abstract SwapUnit[] units();

    public abstract boolean accepts(BlockId id);

    public abstract void swapIn(ReplicationBatch input);

    public static SwapStore create(DatabaseConfig conf, String name,
            IBoxRecycler _recycler) {
        SwapStore ss;
        if (conf.GetSwapType() == SwapType.Last) {
            ss = new LastSwapStore(name, conf, _recycler);
        } else {
            ss = new FirstSwapStore(name, conf, _recycler);
        }
        return ss;
    }
}
