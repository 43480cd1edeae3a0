package zalsaTix.bytecodes;

/**
 * Carries a table's options into a record write. options names the auto-id column; the serializer
 * sets id to the offset of that column's long in the record bytes (0 = none), and name later holds
 * the stored bytes to patch at commit.
 */
public final class SerializeOption {
    public final Object options;
    public long id;
    public byte[] name;

    public SerializeOption(Object options) {
        this.options = options;
    }
}
