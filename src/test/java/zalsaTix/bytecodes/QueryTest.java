/*
 * Runs query strings through LocalBox.select on seven Items that have secondary indexes on name
 * and qty, along with the planner reports getIndexName and getExpression. It then tests the parts
 * underneath: ValueComparer ordering, RangeAnalyzer turning column conditions into key bounds plus
 * a filter, and the choice between two indexes. fill and close give every test a fresh database
 * and an open box. ids maps a query to its matching ids in result order.
 */
package zalsaTix.bytecodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.IFunction;
import zalsaTix.LocalServer.Local;
import zalsaTix.LocalServer.LocalBox;
import zalsaTix.bytecodes.ExprBuilder.Node;

/**
 * The query language through Box.select and LocalBox, then the rules under it.
 */
public class QueryTest {

    public static class Item {
        public long id;
        public String name;
        public BigDecimal price;
        public long qty;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opened in fill and closed in close, once per test.
     */
    DB db;
    LocalBox box;

    static Item item(long id, String name, String price, long qty) {
        Item it = new Item();
        it.id = id;
        it.name = name;
        it.price = new BigDecimal(price);
        it.qty = qty;
        return it;
    }

    @Before
    public void fill() throws Exception {
        db = new DB(1, tmp.getRoot().getPath());
        db.getConfig().ensureTable(Item.class, "Item", "id");
        db.getConfig().ensureIndex(Item.class, "Item", false, "name");
        db.getConfig().ensureIndex(Item.class, "Item", false, "qty");
        LocalBox b = (LocalBox) db.open().cube();
        // Inserted out of key order.
        String[] names = { "apple", "pear", "apple", "fig", "apple", "pear", "apple" };
        String[] prices = { "1.50", "2.00", "3.25", "0.75", "0.50", "4.00", "2.75" };
        // Index i becomes id i + 1 with qty 10 * (i + 1). That gives 1 apple 1.50, 2 pear 2.00, 3
        // apple 3.25, 4 fig 0.75, 5 apple 0.50, 6 pear 4.00 and 7 apple 2.75.
        for (int i : new int[] { 4, 1, 6, 3, 0, 5, 2 }) {
            b.Insert("Item", item(i + 1, names[i], prices[i], 10 * (i + 1)), 0);
        }
        assertEquals(CommitResult.OK, b.commit());
        b.close();
        // The reading box is opened after the commit and stays open for the whole test.
        box = (LocalBox) db.open().cube();
    }

    @After
    public void close() {
        box.close();
        db.close();
    }

    static <T> List<T> list(Iterable<T> it) {
        List<T> out = new ArrayList<T>();
        for (T t : it) {
            out.add(t);
        }
        return out;
    }

    /**
     * Runs ql with args on the shared box and returns the ids in the order the select yields them.
     */
    List<Long> ids(String ql, Object... args) {
        List<Long> out = new ArrayList<Long>();
        for (Item it : box.select(Item.class, ql, args)) {
            out.add(it.id);
        }
        return out;
    }

    static List<Long> ids(long... ids) {
        List<Long> out = new ArrayList<Long>();
        for (long id : ids) {
            out.add(id);
        }
        return out;
    }

    /**
     * One query feeds three result shapes: Item, HashMap and Local.
     */
    static final String QL = "from Item where name == ? & price > ? order by price desc limit 0, 10";

    @Test
    public void whereOrderLimitWithParameters() {
        Object[] args = { "apple", new BigDecimal("1") };
        // apples above 1: 3 (3.25), 7 (2.75), 1 (1.50)
        assertEquals(ids(3, 7, 1), ids(QL, args));
        // In HashMap rows the id is a Long, matching the long field.
        List<Long> mapIds = new ArrayList<Long>();
        for (HashMap<?, ?> m : box.select(HashMap.class, QL, args)) {
            mapIds.add((Long) m.get("id"));
        }
        assertEquals(ids(3, 7, 1), mapIds);
        // Local rows keep the stored value types; row 0 has the highest price, 3.25.
        List<Local> locals = list(box.select(Local.class, QL, args));
        assertEquals(3, locals.size());
        assertEquals(new BigDecimal("3.25"), locals.get(0).get("price"));
        assertEquals("apple", locals.get(2).get("name"));
    }

    @Test
    public void limitSkipsTwoAndTakesAtMostThree() {
        // Limit means skip, then take. Skipping ids 1 and 2 and taking three gives 3, 4, 5;
        // skipping five leaves only 6 and 7.
        assertEquals(ids(3, 4, 5), ids("from Item limit 2, 3"));
        assertEquals(ids(6, 7), ids("from Item order by id limit ?, ?", 5, 3));
    }

    @Test
    public void whereThatNothingMatchesReturnsNothing() {
        assertTrue(ids("from Item where name == ?", "plum").isEmpty());
        // An empty id range, and a price above 9 that nothing has, each give an empty list.
        assertTrue(ids("from Item where id > 3 & id < 2").isEmpty());
        assertTrue(ids("from Item where price > ? & name == ?", new BigDecimal("9"), "pear").isEmpty());
    }

    @Test
    public void fromAloneReturnsEveryRecordInKeyOrder() {
        // Without a where or order by, rows come back in primary key order even though fill
        // inserted them shuffled.
        assertEquals(ids(1, 2, 3, 4, 5, 6, 7), ids("from Item"));
    }

    @Test
    public void indexNameForIndexedFieldAndForKey() {
        // A condition on an indexed field names that index as table.field.
        assertEquals("Item.name", box.getIndexName("from Item where name == ?"));
        assertEquals("Item.qty", box.getIndexName("from Item where qty > ?"));
        // the key, and a query without a condition, use the table's primary index
        assertEquals("Item", box.getIndexName("from Item where id == ?"));
        assertEquals("Item", box.getIndexName("from Item"));
    }

    @Test
    public void expressionText() {
        // Only checks that each node kind and operand appears in the printed tree, not the layout.
        String text = box.getExpression("from Item where name == ? order by price desc limit 1, 2");
        for (String part : new String[] { "CASE", "Item", "UNARY", "EQ", "STRING [name]", "PARAM [0]", "BOOL", "[price]",
                "RANGE", "FUNC" }) {
            assertTrue(part + " in " + text, text.contains(part));
        }
    }

    @Test
    public void functionParameterKeepsRecordsItAccepts() {
        // A function parameter used as ?(price) is called with one argument per record, and the
        // record is kept when it returns true. Prices below 1 belong to ids 4 (0.75) and 5 (0.50).
        final List<Object> seen = new ArrayList<Object>();
        IFunction cheap = new IFunction() {
            @Override
            public Object execute(int argCount, Object[] args) {
                assertEquals(1, argCount);
                seen.add(args[0]);
                return ((BigDecimal) args[0]).compareTo(BigDecimal.ONE) < 0;
            }
        };
        assertEquals(ids(4, 5), ids("from Item where ?(price)", cheap));
        // Seven calls: with no other condition, every record is tested.
        assertEquals(7, seen.size());
        // Only id 5 is both an apple and under 1.
        assertEquals(ids(5), ids("from Item where name == ? & ?(price)", "apple", cheap));
    }

    @Test
    public void undeclaredTableFailsNamingIt() {
        // The select, run through list, throws a message naming the missing table; String.valueOf
        // handles a null message.
        try {
            list(box.select(Item.class, "from Nothing where id == ?", 1));
            fail("undeclared table");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("Nothing"));
        }
    }

    @Test
    public void integerParameterMatchesLongField() {
        // An Integer parameter matches a long field by value: 3 finds id 3, 40 finds qty 40 (id
        // 4), and qty >= 50 gives ids 5, 6, 7.
        assertEquals(ids(3), ids("from Item where id == ?", 3));
        assertEquals(ids(2, 3, 4), ids("from Item where id >= ? & id <= ?", 2, 4));
        assertEquals(ids(4), ids("from Item where qty == ?", 40));
        assertEquals(ids(5, 6, 7), ids("from Item where qty >= ? order by id", 50));
    }

    @Test
    public void recordsInsertedEarlierInTheBoxAreSeen() {
        // Inserted but not committed, the record is still seen by queries on the same box, through
        // both the name index and the primary scan. Prices under 1 then match ids 4, 5 and 8.
        box.Insert("Item", item(8, "plum", "0.10", 80), 0);
        assertEquals(ids(8), ids("from Item where name == ?", "plum"));
        assertEquals(ids(4, 5, 8), ids("from Item where price < ? order by id", BigDecimal.ONE));
        assertEquals(8, ids("from Item").size());
    }

    // Rules under the jobs

    @Test
    public void valueComparerOrdersNumbersByValueAndNullFirst() {
        // Boxed numbers of different types compare by value: 3 equals 3L, BigDecimal 2.0 equals
        // 2L, and 1.5d is below 2.
        assertEquals(0, ValueComparer.compare(3, 3L));
        assertTrue(ValueComparer.compare(2, 3L) < 0);
        assertEquals(0, ValueComparer.compare(new BigDecimal("2.0"), 2L));
        assertTrue(ValueComparer.compare(new BigDecimal("2.5"), 2) > 0);
        assertTrue(ValueComparer.compare(1.5d, 2) < 0);
        // Null sorts before every value and equals only null.
        assertTrue(ValueComparer.compare(null, 0) < 0);
        assertTrue(ValueComparer.compare(0, null) > 0);
        assertEquals(0, ValueComparer.compare(null, null));
        assertTrue(ValueComparer.compare("a", "b") < 0);
        // different classes: a total order by class name, in both directions
        assertEquals(-Integer.signum(ValueComparer.compare("a", 1)), Integer.signum(ValueComparer.compare(1, "a")));
    }

    /**
     * Pairs a column name with its condition as one key slot for RangeAnalyzer.
     */
    static ExprNodes.AliasExpr alias(ExprBuilder b, String col, Node expr) {
        return new ExprNodes.AliasExpr(col, expr, null);
    }

    /**
     * Builds "col k v", for example cmp(b, "a", EQ, 1) for a == 1.
     */
    static Node cmp(ExprBuilder b, String col, ExprKind k, Object v) {
        return b.node(k, ExprNodes.StringExpr.create(b, col), b.literal(v));
    }

    @Test
    public void rangeBoundsAreEqualityPrefixPlusOneRange() {
        ExprBuilder b = new ExprBuilder();
        // Key columns a, b, c in order. a == 1 fixes the first slot; b >= 2, b < 9 and b <= 5
        // tighten to 2..5. The bounds stop after b, giving low [1, 2] and high [1, 5].
        ExprNodes.AliasExpr[] cols = { alias(b, "a", cmp(b, "a", ExprKind.EQ, 1)),
                alias(b, "b", b.node(ExprKind.AND, b.node(ExprKind.AND, cmp(b, "b", ExprKind.GE, 2), cmp(b, "b", ExprKind.LT, 9)),
                        cmp(b, "b", ExprKind.LE, 5))),
                alias(b, "c", cmp(b, "c", ExprKind.EQ, 7)) };
        OptionalResult<RangeAnalyzer.Result> r = new RangeAnalyzer(cols).analyze();
        assertTrue(r.present);
        assertEquals(java.util.Arrays.asList(1, 2), java.util.Arrays.asList((Object[]) r.value.low.getValue()));
        assertEquals(java.util.Arrays.asList(1, 5), java.util.Arrays.asList((Object[]) r.value.high.getValue()));
        // the filter reads key slots: c == 7 is not in the bounds and must be checked
        assertEquals(Boolean.TRUE, ExprEval.eval(r.value.filter, new EntityArgs(BlockId.ZERO, new Object[] { 1, 3, 7 })));
        // Slots {1, 3, 8} fail on c.
        assertEquals(Boolean.FALSE, ExprEval.eval(r.value.filter, new EntityArgs(BlockId.ZERO, new Object[] { 1, 3, 8 })));
        // b = 6 is above 5 and is rejected as well, so the filter checks b as well as c.
        assertEquals(Boolean.FALSE, ExprEval.eval(r.value.filter, new EntityArgs(BlockId.ZERO, new Object[] { 1, 6, 7 })));
    }

    @Test
    public void contradictionGivesNothing() {
        // Conflicting conditions on one column make analyze report nothing: a == 1 with a == 2L,
        // or a > 5 with a < 3. The same number given as 2 and 2L is no conflict.
        ExprBuilder b = new ExprBuilder();
        ExprNodes.AliasExpr[] twoEqualities = { alias(b, "a",
                b.node(ExprKind.AND, cmp(b, "a", ExprKind.EQ, 1), cmp(b, "a", ExprKind.EQ, 2L))) };
        assertFalse(new RangeAnalyzer(twoEqualities).analyze().present);
        ExprNodes.AliasExpr[] emptyRange = { alias(b, "a",
                b.node(ExprKind.AND, cmp(b, "a", ExprKind.GT, 5), cmp(b, "a", ExprKind.LT, 3))) };
        assertFalse(new RangeAnalyzer(emptyRange).analyze().present);
        ExprNodes.AliasExpr[] same = { alias(b, "a",
                b.node(ExprKind.AND, cmp(b, "a", ExprKind.EQ, 2), cmp(b, "a", ExprKind.EQ, 2L))) };
        assertTrue(new RangeAnalyzer(same).analyze().present);
    }

    @Test
    public void plannerChoosesBetweenTwoIndexes() {
        // an equality beats a range, whatever the order in the text
        assertEquals("Item.name", box.getIndexName("from Item where qty > ? & name == ?"));
        assertEquals("Item.name", box.getIndexName("from Item where name == ? & qty > ?"));
        // id > ? is only a range on the key, while qty == ? is an equality on an index, so
        // Item.qty wins.
        assertEquals("Item.qty", box.getIndexName("from Item where id > ? & qty == ?"));
        // a sort on an indexed field picks that index when nothing is constrained
        assertEquals("Item.qty", box.getIndexName("from Item order by qty desc"));
        // With two sort fields, the first one, name, decides the index.
        assertEquals("Item.name", box.getIndexName("from Item order by name, qty"));
    }
}
