/*
 * Writes values with ByteTool.Serialize into a BinaryBuffer and reads them back with
 * ByteTool.ObjectConvert as a bean, a HashMap or a Local. A body written from any of these reads
 * as any other, field by name, and from any start offset. Further tests cover every field type,
 * nulls, missing and unknown fields, a stored class name that cannot load, and BinaryBuffer
 * keeping its bytes when seek moves past the end.
 */
package zalsaTix.bytecodes;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16BE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.junit.Test;

import zalsaTix.LocalServer.ByteTool;
import zalsaTix.LocalServer.Local;

/**
 * Record bytes (the map body) as the record path writes and reads them: ByteTool.Serialize and
 * ByteTool.ObjectConvert.
 */
public class RecordBytesTest {

    public static class Item {
        public long id;
        public String name;
        public BigDecimal price;
        public Date created;
    }

    /** Every kind of value a record field can hold. */
    public static class AllTypes {
        public boolean z;
        public byte b;
        public char c;
        public short s;
        public int i;
        public long l;
        public float f;
        public double d;
        public Boolean bz;
        public Byte bb;
        public Character bc;
        public Short bs;
        public Integer bi;
        public Long bl;
        public Float bf;
        public Double bd;
        public BigDecimal dec;
        public BigInteger big;
        public UUID uuid;
        public Date date;
        public String str;
        public byte[] bytes;
        public Object[] array;
        public HashMap<String, Object> map;
    }

    static byte[] bytes(Object value) {
        BinaryBuffer out = new BinaryBuffer(16);
        ByteTool.Serialize(value, out);
        // Copies exactly size() bytes out of toByteArray, so the returned body ends where writing
        // ended.
        byte[] b = new byte[out.size()];
        System.arraycopy(out.toByteArray(), 0, b, 0, b.length);
        return b;
    }

    static Item item() {
        Item item = new Item();
        item.id = 7;
        item.name = "apple";
        item.price = new BigDecimal("1.25");
        // A Date set from 1000 epoch millis, compared by value after the read.
        item.created = new Date(1000L);
        return item;
    }

    static void assertItem(Item back) {
        assertEquals(7L, back.id);
        assertEquals("apple", back.name);
        assertEquals(new BigDecimal("1.25"), back.price);
        assertEquals(new Date(1000L), back.created);
    }

    @Test
    public void recordBytesRoundTripForBeanHashMapAndLocal() {
        byte[] bean = bytes(item());
        assertItem(ByteTool.ObjectConvert(Item.class, bean, 0));
        HashMap<?, ?> map = ByteTool.ObjectConvert(HashMap.class, bean, 0);
        // A map read from a bean body holds exactly the four fields id, name, price and created.
        assertEquals(4, map.size());
        assertEquals(7L, map.get("id"));
        assertEquals("apple", map.get("name"));
        Local local = ByteTool.ObjectConvert(Local.class, bean, 0);
        assertEquals(new BigDecimal("1.25"), local.get("price"));
        assertEquals(new Date(1000L), local.get("created"));

        // the map and the Local write the same body back, so each reads as the bean
        assertItem(ByteTool.ObjectConvert(Item.class, bytes(map), 0));
        assertItem(ByteTool.ObjectConvert(Item.class, bytes(local), 0));
        // a body read from an offset (as records are read out of a page)
        byte[] shifted = new byte[bean.length + 5];
        System.arraycopy(bean, 0, shifted, 5, bean.length);
        assertItem(ByteTool.ObjectConvert(Item.class, shifted, 5));
    }

    @Test
    public void everyValueTypeRoundTrips() {
        AllTypes a = new AllTypes();
        // Covers negative byte and short values, Long.MIN_VALUE and a 1 << 20 int, plus a
        // BigDecimal and BigInteger beyond long range.
        a.z = true; a.b = -3; a.c = 'x'; a.s = -300; a.i = 1 << 20; a.l = Long.MIN_VALUE;
        a.f = 1.5f; a.d = -2.25;
        a.bz = false; a.bb = 4; a.bc = 'y'; a.bs = 5; a.bi = -6; a.bl = 7L; a.bf = 8.5f; a.bd = 9.25;
        a.dec = new BigDecimal("-12345678901234567890.001");
        a.big = new BigInteger("-98765432109876543210");
        a.uuid = UUID.randomUUID();
        a.date = new Date(123456789L);
        // Includes an accented letter and a character outside Latin-1, so the text cannot be
        // stored one byte per char.
        a.str = "h\u00e9llo \u4e16";
        a.bytes = new byte[]{1, -2, 3};
        // A null array element must come back as null.
        a.array = new Object[]{1L, "two", null};
        a.map = new HashMap<String, Object>();
        // The map's int 3 comes back equal to the Integer 3, and a nested byte[] keeps its bytes.
        a.map.put("n", 3);
        a.map.put("inner", new byte[]{9});

        AllTypes r = ByteTool.ObjectConvert(AllTypes.class, bytes(a), 0);
        assertTrue(r.z); assertEquals(-3, r.b); assertEquals('x', r.c); assertEquals(-300, r.s);
        assertEquals(1 << 20, r.i); assertEquals(Long.MIN_VALUE, r.l);
        assertEquals(1.5f, r.f, 0); assertEquals(-2.25, r.d, 0);
        // Boxed fields are compared as their own wrapper types, so a read that returned another
        // number type would fail.
        assertEquals(false, r.bz); assertEquals((Byte) (byte) 4, r.bb); assertEquals((Character) 'y', r.bc);
        assertEquals((Short) (short) 5, r.bs); assertEquals((Integer) (-6), r.bi); assertEquals((Long) 7L, r.bl);
        assertEquals((Float) 8.5f, r.bf); assertEquals((Double) 9.25, r.bd);
        assertEquals(a.dec, r.dec); assertEquals(a.big, r.big); assertEquals(a.uuid, r.uuid);
        assertEquals(a.date, r.date); assertEquals(a.str, r.str);
        assertArrayEquals(a.bytes, r.bytes);
        assertArrayEquals(a.array, r.array);
        assertEquals(3, r.map.get("n"));
        assertArrayEquals(new byte[]{9}, (byte[]) r.map.get("inner"));
    }

    @Test
    public void nullAndMissingFields() {
        // nulls stay null in a bean and are kept as null entries in a map
        Item empty = new Item();
        Item back = ByteTool.ObjectConvert(Item.class, bytes(empty), 0);
        assertNull(back.name);
        assertNull(back.price);
        assertNull(back.created);
        // The map read keeps the null entry: containsKey is true even though the value is null.
        HashMap<?, ?> map = ByteTool.ObjectConvert(HashMap.class, bytes(empty), 0);
        assertTrue(map.containsKey("name"));
        assertNull(map.get("name"));

        // a map missing fields leaves the bean's defaults; unknown names are ignored, and a value
        // of another number type is converted to the field's type
        HashMap<String, Object> part = new HashMap<String, Object>();
        // Integer 9 goes into the long id as 9L, and "other" has no field, so it is dropped.
        part.put("id", 9);
        part.put("other", "x");
        back = ByteTool.ObjectConvert(Item.class, bytes(part), 0);
        assertEquals(9L, back.id);
        assertNull(back.name);
        assertNull(back.price);
    }

    @Test
    public void storedClassThatCannotLoadFailsTheRead() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // A Class value is stored and read back as the same Class.
        map.put("type", String.class);
        byte[] b = bytes(map);
        assertEquals(String.class, ByteTool.ObjectConvert(HashMap.class, b, 0).get("type"));
        // names are stored as UTF-16 chars: the last byte of "java.lang.String" becomes 'X'
        String name = new String("java.lang.String".getBytes(UTF_16BE), ISO_8859_1);
        // Finds the stored name by searching the Latin-1 view of the bytes for its UTF-16 form. It
        // then overwrites the last byte of the final char, so the class no longer loads and the
        // read must throw.
        b[new String(b, ISO_8859_1).indexOf(name) + name.length() - 1] = 'X';
        try {
            ByteTool.ObjectConvert(HashMap.class, b, 0);
            fail("java.lang.StrinX is not loadable");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void bufferGrowthKeepsBytesPastASeekBack() {
        // Two longs fill bytes 0 to 15 of a 32-byte buffer. Seeking to 40 and writing needs 48
        // bytes, so the buffer must grow; the reads check that the growth kept the bytes written
        // before the seek back to 0.
        BinaryBuffer buf = new BinaryBuffer(32);
        buf.writeLong(1);
        buf.writeLong(2);
        buf.seek(0);
        buf.seek(40);
        buf.writeLong(3);
        buf.seek(0);
        assertEquals(1, buf.readLong());
        assertEquals(2, buf.readLong());
        buf.seek(40);
        assertEquals(3, buf.readLong());
    }
}
