/*
 * Holds one record for replication or reading and decodes it into a typed object on request.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.Fetcher;

/**
 * One replicated or read record: the record bytes (Value) and its block (AppID, Length).
 */
public final class BEntity extends VEntity<Object, byte[]> {

    public long AppID;

    /**
     * Set only through Helper; select reads it only when Value is null.
     */
    private Fetcher extractor;

    /**
     * Decodes Value, or rebuilds the object from Key when the table keeps no record bytes.
     */
    public <T> T select(Class<T> type) {
        if (Value != null) {
            return ByteTool.ObjectConvert(type, Value, 0);
        }
        return extractor.extract(type, Key);
    }

    @Override
    public boolean equals(Object obj) {
        BEntity en = (BEntity) obj;
        // Equality compares only AppID and Length, not Key or Value.
        return AppID == en.AppID && Length == en.Length;
    }

    @Override
    public int hashCode() {
        // Hashes AppID alone, so two entities that are equal always hash alike.
        return Long.valueOf(AppID).hashCode();
    }

    public static class Helper {

        public static void setExtractor(BEntity en, Fetcher extractor) {
            en.extractor = extractor;
        }
    }
}
