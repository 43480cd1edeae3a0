/*
 * Map-backed record that interns its keys, can be made read-only with Readonly, and bases copying,
 * equality and hashing on its Entity rather than on its own entries.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.Errors;

import java.util.HashMap;
import java.util.Map;

/**
 * Interface see type information configed in database, for example
 * (ensureTable("User",Map.class,"id desc","create_date","name","avatar","age"))
 * equal (i()...)
 *
 */
public final class Local extends LLocal {

    private static final long serialVersionUID = 6584130094728686078L;

    public Local(Map<String, Object> map) {
        super(map);
    }

    public Local() {
        // Starts with room for DictionaryCount entries (32).
        super(GlobalDatabaseConfig.C.DictionaryCount);
    }

    private boolean isReadonly = false;

    public BEntity Entity;

    public volatile Object Tag;

    public void Readonly() {
        isReadonly = true;
    }

    @Override
    protected void AR() {
        // After Readonly has been called, every put, putAll and remove fails here.
        if (isReadonly) {
            Errors.fail("Readonly, use This.select()");
        }
    }

    @Override
    protected String StringIntern(String key) {
        return key.intern();
    }

    /**
     * new Local(this)
     *
     * @return new Local instance with same data.
     */
    @Override
    public Object clone() {
        // The copy is built from Entity's HashMap view, not from this map's entries, and starts
        // writable.
        return new Local(select());
    }

    public final HashMap<String, Object> select() {
        return select(HashMap.class);
    }

    public final <T> T select(Class<T> aClass) throws RuntimeException {
        return Entity.<T>select(aClass);
    }

    @Override
    public int hashCode() {
        // Two Locals with equal Entity values are equal whatever entries they hold.
        return Entity.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Local)) {
            return false;
        }
        Local local = (Local) obj;
        return Entity.equals(local.Entity);
    }
}
