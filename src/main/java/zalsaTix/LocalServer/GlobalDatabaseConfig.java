/*
 * Holds fixed limits, a global string comparator that starts null, and the path normalizer used
 * for file roots.
 */
package zalsaTix.LocalServer;

import java.util.Comparator;

final public class GlobalDatabaseConfig {

    public final static class C {

        public final static int DictionaryCount = 32;
        
        public final static int MaxTableNameLength = 32;
        public final static String zalsaTix = "zalsaTix";
        
        public final static int MinBlockSize = 32;
        
        public final static long AddrHashTime = 37;
        
        public final static short UpdateIncrementPos = 1024;
        
        public final static long CacheLength2Block = 8 * 1024;
    }

    public static Comparator<String> StringComparison = null;

    public static String FixRoot(String path) {
        path = path.trim();
        // Appends a separator only to a non-empty path that lacks one, using a backslash if the
        // path already contains one: "C:\data" becomes "C:\data\", "/var/db" becomes "/var/db/",
        // and "" stays "".
        if (path.length() >= 1 && (!path.endsWith("\\")) && (!path.endsWith("/"))) {
            if (path.contains("\\")) {
                path += "\\";
            } else {
                path += "/";
            }
        }
        return path;
    }
}
