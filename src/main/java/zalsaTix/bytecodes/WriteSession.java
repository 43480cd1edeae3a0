/*
 * Collects inserts and removals for one table in memory and applies them to the table's tree
 * through handles from QueryFactory. putValue, putRemove and putPair fetch and validate each item,
 * then queue it. commit applies the queue in order to a writable cursor and remembers how far it
 * got, so a later commit only applies new entries. flush applies the whole queue once to a
 * read-only source and then empties it. A failure in commit is kept in status; after that, every
 * commit throws a CommitException and flush returns the stored result without writing.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.E.CommitException;
import zalsaTix.LocalServer.FNoneObject;

public final class WriteSession {

    final QueryFactory<EntityArgs> reader;
    public final CacheManager.Session owner;
    public TableDef.Config box;

    final Catalog table;
    Comparer<EntityArgs> treeComparer;
    Comparer<EntityArgs> keyComparer;
    public final Fetcher fetcher;
    /**
     * True when Flags.isKeyOnly reports the box flags as key only.
     */
    public final boolean newIdMode;

    /**
     * Writable cursor, opened lazily by applyPending and returned by commit; cachedResult is a
     * separate read-only source used by getCursor and flush.
     */
    Query<EntityArgs> cache;
    Source<EntityArgs> cachedResult;

    enum OpKind {
        Add, Remove
    }

    public static final class PendingWrite {

        public EntityArgs entity;
        public final boolean write;

        public PendingWrite(EntityArgs entity, boolean write) {
            this.entity = entity;
            this.write = write;
        }
    };

    ItemList<PendingWrite> ops = null;
    /**
     * Position of the next queued entry for applyPending; the entries before it are already
     * applied to cache.
     */
    int opIndex;
    /**
     * Value of the entry being applied; together with dbValue, which holds the value found in the
     * tree for a mismatched remove, it goes into the CommitException message.
     */
    Object lastKey;
    Object dbValue;

    public WriteSession(CacheManager.Session owner, TableDef.Config box, Catalog table, Fetcher fetcher) {
        this.owner = owner;
        this.reader = QueryFactory.createKeyed(table, owner, box.name);
        this.box = box;
        this.table = table;
        this.pageId = box.rootId;
        this.treeComparer = table.treeComparer;
        this.keyComparer = table.keyComparer;
        this.fetcher = fetcher;
        this.newIdMode = Flags.isKeyOnly(box.flags);
        this.cache = null;
        this.cachedResult = null;
        this.reset();
    }

    public final String getName() {
        return this.box.name;
    }

    public final Comparer<EntityArgs> getKeyComparer() {
        return keyComparer;
    }

    private <V> Object addValue(V item, BlockId id, boolean isWrite) {
        if (ops == null) {
            ops = new ItemList<>();
        }
        // FNoneObject.Value is passed through unchanged, and any other item is fetched and
        // validated. A failed validation also yields FNoneObject.Value, and that value is never
        // queued.
        Object value = (FNoneObject.Value == item) ? item : readValue(item);
        if (value != FNoneObject.Value) {
            ops.add(new PendingWrite(new EntityArgs(id, value), isWrite));
        } else {
            if (this.box.isLogged()) {
                Diagnostics.sink.write(box.name + " , use box.newId() or ConvertFieldType", "");
            }
        }
        return value;
    }

    public final <V> Object putValue(V item, BlockId id) {
        return addValue(item, id, true);
    }

    public final <V> void putRemove(V item, BlockId id) {
        addValue(item, id, false);
    }

    /**
     * The removal of key is queued before the write of value under the same id, so the old row is
     * taken out before the new one goes in.
     */
    public final void putPair(Object key, Object value, BlockId id) {
        putRemove(key, id);
        putValue(value, id);
    }

    /**
     * Starts as OK and is changed only in commit; once it is not OK, it stays so, because nothing
     * resets it.
     */
    private CommitResult status = CommitResult.OK;
    public BlockId pageId;

    private boolean hasError() {
        if (status != CommitResult.OK) {
            return true;
        }
        return false;
    }

    private Source<EntityArgs> throwError() {
        throw new CommitException(status + ":" + this.getName() + "  "
                + ItemList.toDisplayString(this.lastKey) + " DB:" + ItemList.toDisplayString(this.dbValue));
    }

    public final Source<EntityArgs> commit() {
        if (hasError()) {
            return throwError();
        }
        this.status = applyPending();
        if (hasError()) {
            return throwError();
        }
        return this.cache;
    }

    public final Source<EntityArgs> getCursor() {
        if (this.cachedResult == null) {
            this.cachedResult = reader.openReadOnly();
        }
        return this.cachedResult;
    }

    public final boolean hasPending() {
        if (ops == null) {
            return false;
        }
        if (opIndex < ops.size()) {
            return true;
        }
        return false;
    }

    private CommitResult applyPending() {
        if (this.cache == null) {
            this.cache = reader.openCursor();
        }
        if (this.ops == null) {
            return CommitResult.OK;
        }
        if (this.opIndex < this.ops.size()) {
            // One handle serves the whole batch. Entries are applied from opIndex, so repeated
            // commits never apply an entry twice.
            Handle<EntityArgs> handle = QueryFactory.createHandle(this.cache, this.pageId, treeComparer);
            while (this.opIndex < this.ops.size()) {
                PendingWrite op = ops.get(this.opIndex);
                this.lastKey = op.entity.getValue();
                if (op.write) {
                    CommitResult result = handle.insert(op.entity);
                    switch (result) {
                        case OK:
                            break;
                        case Duplicate:
                            // On failure, opIndex stays at the failing entry and lastKey still
                            // names it.
                            return CommitResult.Duplicate;
                        default:
                            Errors.fail();
                            break;
                    }
                } else {
                    OptionalResult value = handle.remove(op.entity);
                    // A removal fails as Duplicate both when no row matches and when the matching
                    // row has another app id; in the second case the row's value is kept in
                    // dbValue for the message.
                    if (!value.present) {
                        return CommitResult.Duplicate;
                    }
                    if (((EntityArgs) value.value).getAppId() != op.entity.getAppId()) {
                        this.dbValue = ((EntityArgs) value.value).getValue();
                        return CommitResult.Duplicate;
                    }
                }
                this.opIndex++;
            }
        }
        return CommitResult.OK;
    }
    boolean committed = false;

    public final CommitResult flush() {
        if (hasError()) {
            return status;
        }

        // flush may run once per session; a second call goes to Errors.fail.
        if (this.committed) {
            Errors.fail();
        } else {
            this.committed = true;
        }

        if (this.ops == null) {
            return CommitResult.OK;
        }
        if (this.cachedResult == null) {
            this.cachedResult = this.reader.openReadOnly();
        }

        // Unlike commit, flush walks the queue from index 0 whatever opIndex is, against the
        // read-only source shared with getCursor.
        Handle<EntityArgs> handle = QueryFactory.createHandle(this.cachedResult, this.pageId, treeComparer);

        for (int idx = 0; idx < this.ops.size(); idx++) {
            PendingWrite op = ops.get(idx);
            this.lastKey = op.entity.getValue();
            if (op.write) {
                if (owner.needsLastId && this.box.isAutoId()) {
                    // a trailing Long key is replaced by the session's last id
                    Object[] vals = op.entity.getValues();
                    // A single-value entity is rebuilt with EntityArgs.of, while a multi-value
                    // entity has its last element replaced inside its existing array.
                    if (vals == null) {
                        if (op.entity.getValue() instanceof Long) {
                            op.entity = EntityArgs.of(op.entity.getInfo(), owner.lastId);
                        }
                    } else {
                        if (vals[vals.length - 1] instanceof Long) {
                            vals[vals.length - 1] = owner.lastId;
                        }
                    }
                }
                CommitResult result = handle.insert(op.entity);
                switch (result) {
                    case OK:
                        break;
                    case Duplicate:
                        return CommitResult.Duplicate;
                    default:
                        Errors.fail();
                        break;
                }
            } else {
                OptionalResult value = handle.remove(op.entity);
                if (!value.present) {
                    return CommitResult.Duplicate;
                }
                // Same removal rules as in applyPending, but no dbValue is recorded.
                if (((EntityArgs) value.value).getAppId() != op.entity.getAppId()) {
                    return CommitResult.Duplicate;
                }
            }
        }
        // The queue is dropped only after every entry succeeds; after a failed entry it stays in
        // place.
        this.ops = null;
        this.opIndex = 0;
        return CommitResult.OK;
    }

    public final Object getLastKey() {
        return lastKey;
    }

    public final <K> Object readValue(K item) {
        Object value = this.fetcher.fetch(item);
        // A fetched value that the table's validator does not accept becomes FNoneObject.Value.
        if (value != FNoneObject.Value && !table.validator.sameAs(value)) {
            value = FNoneObject.Value;
        }
        return value;
    }

    public final <K> EntityArgs findRow(K item) {
        Object value = this.fetcher.fetch(item);
        // The probe row carries BlockId.ZERO and the fetched value. commit runs first, so queued
        // entries are visible to the search, and it throws if the session has already failed.
        EntityArgs row = new EntityArgs(BlockId.ZERO, value);
        OptionalResult result = QueryFactory.createHandle(commit(), pageId, null).find(treeComparer, row);
        if (result.present) {
            return (EntityArgs) result.value;
        }
        return null;
    }

    public final Enumerable<EntityArgs> scan(boolean isAsc) {
        // commit runs first, as in findRow; the handle's scan flag is the inverse of isAsc.
        return QueryFactory.createHandle(commit(), pageId, null).scan(!isAsc);
    }

    /**
     * Rewinds opIndex so the queue can be applied again, and releases the writable cursor if one
     * was opened; the cache field keeps its reference. From the constructor, where cache is still
     * null, it only rewinds.
     */
    public void reset() {
        this.opIndex = 0;
        if (this.cache == null) {
            return;
        }
        this.cache.release();
    }

}
