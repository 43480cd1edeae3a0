/*
 * Writes replication data straight into a SwapStore-backed file without reading it back. Create
 * builds a BoxFileStreamConfig with no read streams and FileIncSize 1, and turns off the swap file
 * buffer unless swap is true. The store's name comes from the address. Both write overloads wrap
 * their input in one ReplicationBatch and pass it to swapIn.
 */
package zalsaTix.LocalServer.Replication;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.GlobalDatabaseConfig;
import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.bytecodes.Detacher;
import zalsaTix.bytecodes.ReplicationBatch;
import zalsaTix.bytecodes.SwapStore;

import java.io.Closeable;

public class Mirror implements Closeable {
    private SwapStore flayer;
    protected DatabaseConfig config;
    /**
     * The defaults are no root path and swap off.
     */
    public static Mirror Create(long address) {
        return Create(address, null);
    }

    public static Mirror Create(long address, String rootPath) {
        return Create(address, rootPath, false);
    }

    public static Mirror Create(long address, String rootPath, boolean swap) {
        BoxFileStreamConfig mc = new BoxFileStreamConfig();
        // A null rootPath keeps the config's default root.
        if (rootPath != null) {
            mc.LocalRootPath = GlobalDatabaseConfig.FixRoot(rootPath);
        }
        if (!swap) {
            mc.SwapFileBuffer = 0;
        }
        // MirrorOnly,No Read Stream
        mc.ReadStreamCount = 0;
        mc.FileIncSize = 1;
        return new Mirror(mc, address);
    }

    public Mirror(DatabaseConfig config, long address) {
        this(config, DatabaseConfig.GetNameByAddrDefault(address));
    }

    public Mirror(DatabaseConfig config, String name) {
        flayer = SwapStore.create(config, name, null);
        this.config = config;
    }

    public void write(BoxData... bes) {
        // Null or empty input writes nothing.
        if (bes == null || bes.length == 0) {
            return;
        }
        // Several BoxData values are merged into a single batch, so they reach the store in one
        // swapIn.
        ReplicationBatch rb = ReplicationBatch.fromByteArrays(BoxData.Convert(bes));
        flayer.swapIn(rb);
    }

    public void write(long address, byte[] buf, int offset, int length) {
        ReplicationBatch rb = new ReplicationBatch(Socket.Empty());
        // Writes length bytes from buf, starting at offset, to the given file address.
        rb.addBytes(address, length, buf, offset);
        flayer.swapIn(rb);
    }

    @Override
    public void close() {
        flayer = Detacher.detach(flayer);
        config = Detacher.detach(config);
    }
}
