/*
 * One instance follows a single record write: MapSerializer.writeEntry sets autoIdOffset when it
 * meets the named column holding a Long. A column whose value is not a Long leaves the offset at
 * 0.
 */
package zalsaTix.bytecodes;

/**
 * Carries a table's auto-id column into a record write. The serializer sets autoIdOffset to the
 * offset of that column's long in the record bytes (0 = none), and recordBytes later holds the
 * stored bytes to patch at commit.
 */
public final class SerializeOption {
    public final Object autoIdColumn;
    public long autoIdOffset;
    public byte[] recordBytes;

    public SerializeOption(Object autoIdColumn) {
        this.autoIdColumn = autoIdColumn;
    }
}
