/*
 * HashMap from field names to values, with typed getters. The overridden put, putAll and remove
 * first call the AR hook, and put also passes its key through StringIntern. A subclass can
 * therefore block writes or make keys canonical by overriding two hooks instead of every mutator.
 */
package zalsaTix.LocalServer;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Interface see type information configed in database, for example
 * (ensureTable("User",Map.class,"id desc","create_date","name","avatar","age"))
 * equal (i()...)
 */
public class LLocal extends HashMap<String, Object> {

    private static final long serialVersionUID = 5740128113871630126L;

    public LLocal(Map<String, Object> map) {
        super(map);
    }

    public LLocal() {
    }

    public LLocal(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Runs before each overridden mutation; a subclass can throw here to reject the change.
     */
    protected void AR() {
        //override
    }

    /**
     * Returns the key unchanged here; a subclass can return a canonical instance instead.
     */
    protected String StringIntern(String key) {
        //override
        return key;
    }

    /**
     * copy to this object
     */
    @Override
    public void putAll(Map<? extends String, ? extends Object> map) {
        AR();
        super.putAll(map);
    }

    /**
     * remove value with field key
     *
     * @param key field
     */
    @Override
    public Object remove(Object key) {
        AR();
        return super.remove(key);
    }

    /**
     * set value with field key
     *
     * @param key field
     */
    @Override
    public Object put(String key, Object value) {
        AR();
        return super.put(StringIntern(key), value);
    }

    public final Object o(String field) {
        return get(field);
    }

    /**
     * The typed getters cast without converting: an Integer field read through l() throws
     * ClassCastException, and a missing field gives null.
     */
    public final Byte b(String field) {
        return (Byte) o(field);
    }

    public final Character c(String field) {
        return (Character) o(field);
    }

    public final Short s(String field) {
        return (Short) o(field);
    }

    public final Integer i(String field) {
        return (Integer) o(field);
    }

    public final Long l(String field) {
        return (Long) o(field);
    }

    public final Float f(String field) {
        return (Float) o(field);
    }

    public final Double d(String field) {
        return (Double) o(field);
    }

    public final String str(String field) {
        return (String) o(field);
    }

    public final BigDecimal dec(String field) {
        return (BigDecimal) o(field);
    }

    @Override
    public String toString() {
        // Formats this map through DB.toString.
        return DB.toString(this);
    }
}
