/*
 * Stores two Item records in a file database, then reads them back twice: once in the same run and
 * once after the database is reopened on the same folder. open builds the DB and registers the
 * Item table on its config. main inserts ids 1 and 2 in one box, commits, closes the box and calls
 * print, which looks up each id in a box of its own. main closes db before opening the folder
 * again.
 */
import java.math.BigDecimal;
import java.util.Date;

import zalsaTix.LocalServer.AutoBox;
import zalsaTix.LocalServer.Box;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.LocalBox;

/**
 * Opens a file database in the folder given on the command line, stores two records, reads them
 * back by key, closes, reopens and reads them again.
 */
public class Example {

    public static class Item {
        public long id;
        public String name;
        public BigDecimal price;
        public Date created;
    }

    static DB open(String dir) {
        DB db = new DB(1, dir);
        // Registers the Item table with id as its key column on the config before any box is
        // opened.
        db.getConfig().ensureTable(Item.class, "Item", "id");
        return db;
    }

    static void print(DB db) {
        Box box = db.open().cube();
        try {
            for (long id = 1; id <= 2; id++) {
                // SelectByKey is only on LocalBox, so the box is cast.
                Item item = ((LocalBox) box).SelectByKey(Item.class, "Item", false, id);
                System.out.println(DB.toString(item));
            }
        } finally {
            box.close();
        }
    }

    public static void main(String[] args) {
        String dir = args.length > 0 ? args[0] : "exampledb";
        DB db = open(dir);
        AutoBox auto = db.open();
        Box box = auto.cube();
        try {
            for (long id = 1; id <= 2; id++) {
                Item item = new Item();
                item.id = id;
                item.name = "item " + id;
                // For id 1 the price is 9.5 and for id 2 it is 19.0, both with scale 1.
                item.price = new BigDecimal("9.5").multiply(BigDecimal.valueOf(id));
                item.created = new Date();
                ((LocalBox) box).Insert("Item", item, 0);
            }
            // Only prints the commit result; a result other than OK does not stop the program.
            System.out.println("commit: " + box.commit());
        } finally {
            // The box is closed in finally, so it is closed even when an insert throws.
            box.close();
        }
        print(db);
        db.close();

        System.out.println("reopened:");
        db = open(dir);
        print(db);
        db.close();
    }
}
