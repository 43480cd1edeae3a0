/*
 * Stores database streams as files on disk. Each stream name is appended to LocalRootPath to form
 * a file path. The file and its folders are created on first use, and the file is then opened for
 * positional reads and writes through its FileChannel. The static default root is shared by all
 * configs and copied into each new config when it is built, so Root has to run before construction
 * to affect that config. File-system errors are rethrown through Errors.wrap.
 */
package zalsaTix.LocalServer.IO;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.GlobalDatabaseConfig;
import zalsaTix.bytecodes.Errors;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Streams are files under LocalRootPath.
 */
public class BoxFileStreamConfig extends DatabaseConfig {

    /**
     * Shared by every instance; read and written only inside the synchronized Root.
     */
    private static String defaultRoot = "";

    /**
     * Sets the default root when path is not null (creating it), and returns the default root.
     */
    public static synchronized String Root(String path) {
        if (path != null) {
            defaultRoot = GlobalDatabaseConfig.FixRoot(path);
            // mkdirs is skipped when the fixed root has no characters.
            if (defaultRoot.length() > 0) {
                new File(defaultRoot).mkdirs();
            }
        }
        return defaultRoot;
    }

    public String LocalRootPath;

    public BoxFileStreamConfig() {
        // Copies the root at construction, so later Root calls leave this config unchanged.
        LocalRootPath = Root(null);
    }

    @Override
    public IBStream CreateStream(String path, StreamAccess access) {
        // The name is appended with no separator added here; for example, root "db" and path "x"
        // give the file "dbx".
        File file = new File(LocalRootPath + path);
        try {
            if (!file.exists()) {
                // getAbsoluteFile gives a bare file name a parent folder that can be created.
                File dir = file.getAbsoluteFile().getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                file.createNewFile();
            }
            // The file is created above even for Read access, so opening a missing stream for
            // reading leaves an empty file behind.
            return new FileBStream(new RandomAccessFile(file, access == StreamAccess.Read ? "r" : "rw"));
        } catch (IOException e) {
            throw Errors.wrap(e);
        }
    }

    @Override
    public boolean ExistsStream(String path) {
        return new File(LocalRootPath + path).exists();
    }

    /**
     * Positional reads and writes through the file's channel.
     */
    private static final class FileBStream implements IBStream {

        private final RandomAccessFile file;
        private final FileChannel channel;

        FileBStream(RandomAccessFile file) {
            this.file = file;
            this.channel = file.getChannel();
        }

        @Override
        public int Read(long position, byte[] buffer, int offset, int count) {
            // wrap starts the buffer position at offset, so bb.position() - offset counts the
            // bytes already moved.
            ByteBuffer bb = ByteBuffer.wrap(buffer, offset, count);
            try {
                while (bb.hasRemaining()) {
                    // Each call reads from the file position that matches the next unfilled byte,
                    // because one channel read can return fewer bytes than asked.
                    int r = channel.read(bb, position + bb.position() - offset);
                    // End of file ends the loop, so the return value can be below count.
                    if (r < 0) {
                        break;
                    }
                }
            } catch (IOException e) {
                throw Errors.wrap(e);
            }
            // For example, asking for 100 bytes at position 0 of a 60-byte file returns 60.
            return bb.position() - offset;
        }

        @Override
        public void Write(long position, byte[] buffer, int offset, int count) {
            ByteBuffer bb = ByteBuffer.wrap(buffer, offset, count);
            try {
                while (bb.hasRemaining()) {
                    // Loops because a positional write can write fewer bytes than remain; writing
                    // past the end makes the file longer.
                    channel.write(bb, position + bb.position() - offset);
                }
            } catch (IOException e) {
                throw Errors.wrap(e);
            }
        }

        @Override
        public void Flush() {
            try {
                // force(false) pushes file content to the device without metadata such as the
                // modification time.
                channel.force(false);
            } catch (IOException e) {
                throw Errors.wrap(e);
            }
        }

        @Override
        public long Length() {
            try {
                return channel.size();
            } catch (IOException e) {
                throw Errors.wrap(e);
            }
        }

        @Override
        public void SetLength(long value) {
            try {
                // Goes through the RandomAccessFile, so a smaller value cuts the file short and a
                // larger one extends it.
                file.setLength(value);
            } catch (IOException e) {
                throw Errors.wrap(e);
            }
        }

        @Override
        public void Dispose() {
            try {
                // Closing the file also closes its channel.
                file.close();
            } catch (IOException e) {
                throw Errors.wrap(e);
            }
        }
    }
}
