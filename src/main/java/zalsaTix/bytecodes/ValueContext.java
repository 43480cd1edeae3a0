/*
 * Carries the store and the current record for expression evaluation; callers reassign value for
 * each record.
 */
package zalsaTix.bytecodes;

public final class ValueContext {
    public final WriteSession store;
    public EntityArgs value = null;

    public ValueContext(WriteSession store) {
        this.store = store;
    }

    public ValueContext(EntityArgs value) {
        this.value = value;
        this.store = null;
    }
}
