package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.ByteTool;
import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.Local;

/** Reference to a stored record: its block id and its key value. */
public final class EntityArgs {

	/**
	 * Each instance names one stored record by its block id and its key value.
	 */
	private final BlockId info;
	private final Object value;

	/**
	 * Set only when the key is an Object[], as composite keys are; null for any other key.
	 */
	private final Object[] values;

	public static EntityArgs of(final BlockId i, final Object v) {
		return new EntityArgs(i, v);
	}
	public EntityArgs(final BlockId i, final Object value) {
		this.info = i;
		this.value = value;
		if (value instanceof Object[]) {
			values = (Object[]) value;
		} else {
			values = null;
		}
	}

	public final Object[] getValues() {
		return values;
	}

	public final BlockId getInfo() {
		return info;
	}

	public final long getAppId() {
		return info.msb;
	}

	public final Object getValue() {
		return value;
	}

	/**
	 * In newIdMode the Local comes from the key through the session fetcher. Otherwise it is
	 * decoded once per page and cached on page.local, with a placeholder key and marked read-only,
	 * so later calls for that page share one instance.
	 */
	public final Local getLocal(WriteSession querySession) {
		if (querySession.newIdMode) {
			return querySession.fetcher.extract(Local.class, value);
		}
		PageStore.BytePage page = querySession.owner.store.getPage(info);
		Local local = page.local;
		if (local == null) {
			local = ByteTool.ObjectConvert(Local.class, page.getData(), 0);
			local.Entity = buildEntity(querySession);
			local.Entity.Key = FNoneObject.Value;
			local.Readonly();
			page.local = local;
		}
		return local;

	}

	@SuppressWarnings("unchecked")
	private BEntity buildEntity(WriteSession querySession) {
		BEntity en = new BEntity();
		en.AppID = info.msb;
		en.Length = info.lsb;
		en.ActionType = ActionType.SelectByKey;
		en.TableName = querySession.getName();
		en.Key = value;

		if (querySession.newIdMode) {
			en.Value = null;
			BEntity.Helper.setExtractor(en, querySession.fetcher);
		} else {
			en.Value = getBytes(querySession);
		}

		return en;
	}

	private static final Object[] EMPTY = new Object[0];

	@SuppressWarnings("unchecked")
	private <T> T loadObject(Class<T> type, WriteSession querySession) {
		if (querySession.newIdMode) {
			return querySession.fetcher.extract(type, value);
		}
		PageStore.BytePage page = querySession.owner.store.getPage(info);
		PropertyAccessor accessor = PropertyAccessor.forClass(type);
		T result;
		if (accessor.isTyped()) {
			// Page attachments cache the property values of the decoded
			// object; the last slot holds the class they belong to.
			Object[] attachments = page.attachments;
			// Caching is lazy. The first read only marks the page with EMPTY, and the second
			// stores the property values. Later reads of the same class build a new instance from
			// those values, so a page read only once never pays for property extraction.
			if (attachments == null) {
				page.attachments = EMPTY;
				return ByteTool.ObjectConvert(type, page.getData(), 0);
			}
			ObjectList.Items properties = (ObjectList.Items) accessor.propertyNames((Object) null);
			if (attachments == EMPTY) {
				// One slot per property plus one for the class, e.g. 3 properties give length 4.
				attachments = new Object[properties.size() + 1];
				attachments[attachments.length - 1] = type;
				result = ByteTool.ObjectConvert(type, page.getData(), 0);
				for (int i = 0; i < properties.size(); ++i) {
					attachments[i] = accessor.getValue(result,
							(String) properties.get(i));
				}
				page.attachments = attachments;
				return result;
			}
			// The class is matched by identity; a cache built for another class falls through to a
			// full decode.
			if (attachments[attachments.length - 1] == type) {
				result = newInstance(type);
				for (int i = 0; i < properties.size(); ++i) {
					accessor.setValue(result, (String) properties.get(i),
							attachments[i]);
				}
				return result;
			}
		}
		return ByteTool.ObjectConvert(type, page.getData(), 0);
	}

	private static final <D> D newInstance(final Class<D> t)
	{
		try {
			return t.newInstance();
		} catch (Throwable err) {
			return Errors.rethrow(err);
		}
	}

	@SuppressWarnings("unchecked")
	public final <T> T get(final Class<T> type, final WriteSession querySession,
			boolean refresh) {
		T result;
		// Refresh runs before any branch, so it happens even when only the key is asked for. The
		// record is kept: commit answers Conflict if another commit changed it meanwhile.
		if (refresh) {
			querySession.owner.addPending(info);
		}
		// Object.class returns the key itself without reading the page.
		if (type == Object.class) {
			return (T) value;
		} else if (type == Local.class) {
			result = (T) getLocal(querySession);
		} else if (type == BEntity.class) {
			result = (T) buildEntity(querySession);
		} else {
			result = loadObject(type, querySession);
		}
		return result;
	}

	public final byte[] getBytes(WriteSession querySession) {
		return querySession.owner.store.readBytes(info);
	}

}
