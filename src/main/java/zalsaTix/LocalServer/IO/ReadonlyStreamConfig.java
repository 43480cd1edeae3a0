/*
 * Seeds the address-1 database stream from the given files joined end to end; the files themselves
 * are never written.
 */
package zalsaTix.LocalServer.IO;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.bytecodes.Errors;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The database stream is the files, read in order as consecutive parts; they are never written.
 * Commits stay in memory and are lost on close.
 */
public class ReadonlyStreamConfig extends CacheStreamConfig {

    private static final String DB_NAME = DatabaseConfig.GetNameByAddrDefault(1);

    private final File[] files;

    public ReadonlyStreamConfig(File... files) {
        this.files = files;
    }

    @Override
    protected byte[] initial(String path) {
        if (!DB_NAME.equals(path)) {
            return super.initial(path);
        }
        // Every file is read fully into memory when the stream is first created.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        try {
            // Files are appended in argument order; for example, files of 100 and 50 bytes give a
            // 150-byte stream whose second part starts at 100.
            for (File f : files) {
                all.write(Files.readAllBytes(f.toPath()));
            }
        } catch (IOException e) {
            throw Errors.wrap(e);
        }
        return all.toByteArray();
    }
}
