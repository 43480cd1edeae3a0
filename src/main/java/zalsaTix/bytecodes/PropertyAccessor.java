/*
 * Reads and writes named properties of objects by reflection, or of maps by key, behind one
 * abstract API. forClass gives HashMap and Local the shared mapAccessor, and caches one accessor
 * for every other class it is asked about: a MapAccessor for Map types and a BeanAccessor
 * otherwise. A BeanAccessor scans its class once at construction, collecting public fields and
 * getter/setter pairs into members under interned names, and later calls only look those names up.
 * MapAccessor answers from the map's own entries when given a source, and falls back to the scan
 * and the static defaults only when the source is null.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ByteTool;
import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.Local;
import zalsaTix.LocalServer.NotColumn;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class PropertyAccessor {

    public abstract Class<?> propertyType(Object source, String propName);

    public abstract Collection<String> propertyNames(Object source);

    public abstract ValueGetter accessorFor(Object source, String propName);

    public abstract Object getValue(Object source, String propName);

    public abstract boolean setValue(Object source, String propName, Object value);

    public abstract boolean isTyped();

    /**
     * Filled lazily by forClass through putCopy; nothing in this class removes entries.
     */
    private static final PairMap<Class<?>, PropertyAccessor> accessorCache = new PairMap<Class<?>, PropertyAccessor>();

    public static boolean isMapType(Class<?> type) {
        return type == Local.class || type == HashMap.class || Map.class.isAssignableFrom(type);
    }

    /**
     * Shared accessor for plain HashMap and Local; building it scans nothing, because the
     * BeanAccessor loop stops at those types.
     */
    public final static MapAccessor<HashMap<String, Object>> mapAccessor = new PropertyAccessor.MapAccessor<HashMap<String, Object>>(
            HashMap.class);

    public static PropertyAccessor forClass(Class<?> type) {
        if (type == HashMap.class || type == Local.class) {
            return mapAccessor;
        }
        // Any Map type other than HashMap or Local gets its own MapAccessor, built on the first
        // request and reused afterwards.
        PropertyAccessor obj = accessorCache.get(type);
        if (obj == null) {
            if (isMapType(type)) {
                obj = new MapAccessor(type);
            } else {
                obj = new BeanAccessor(type);
            }
            accessorCache.putCopy(type, obj);
        }
        return obj;

    }

    public interface ValueGetter {
        Object get(Object source);
    }

    public final static class MapAccessor<T extends Map<String, Object>> extends BeanAccessor<T> {

        public MapAccessor(Class<?> type) {
            super(type);
        }

        @Override
        public boolean isTyped() {
            return false;
        }

        /**
         * With no source, names come from the static defaults if they are set, and otherwise from
         * the reflective scan; with a source, they are the map's own keys.
         */
        @SuppressWarnings({ "rawtypes", "unchecked" })
        @Override
        public Collection<String> propertyNames(Object source) {
            if (source == null) {
                if (defaults != null) {
                    return defaults.keys();
                }
                return super.propertyNames(source);
            }
            return ((Map) source).keySet();
        }

        /**
         * Maps have no per-property getter object, so this always goes to Errors.fail; getValue is
         * the way to read a map.
         */
        @Override
        public ValueGetter accessorFor(Object source, String propName) {
            return Errors.fail();
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public Object getValue(Object source, String propName) {
            return ByteTool.BGetValue((Map) source, propName);
        }

        /**
         * Any key is accepted, so this reports success without checking the key or the value.
         */
        @Override
        public boolean setValue(Object source, String propName, Object value) {
            ((Map) source).put(propName, value);
            return true;
        }

        /**
         * Optional static map of default values, consulted for property names and types only when
         * no source map is given.
         */
        public static KeyValueMap<String, Object> defaults;

        /**
         * Without a source, this returns the scanned member type, or else the default's type,
         * where a Long default gives primitive long and a Class default is returned as it is. With
         * a source, a null value gives NullToken.class and a Long value gives long.class, so a
         * stored 5L reports long.class rather than Long.class.
         */
        @SuppressWarnings({ "rawtypes", "unchecked" })
        @Override
        public Class<?> propertyType(Object source, String propName) {
            if (source == null) { 
                Class<?> type = super.propertyType(source, propName);
                if (type != null) {
                    return type;
                }
                if (defaults != null) {
                    Object df = defaults.get(propName);
                    if (df instanceof Long) {
                        return long.class;
                    }
                    if (df != null) {
                        return df instanceof Class ? (Class<?>) df : df.getClass();
                    }
                    return null;
                }
                return null;
            }
            Object obj = ((Map) source).get(propName);
            if (obj == null) {
                return NullToken.class;
            } else if (obj instanceof Long) {
                return long.class;
            } else {
                return obj.getClass();
            }
        }

    }

    static class BeanAccessor<T> extends PropertyAccessor {
        /**
         * Non-public, static or NotColumn-annotated members are never treated as properties.
         */
        private static boolean isIgnored(AccessibleObject obj) {
            int mod = obj instanceof Method ? ((Method) obj).getModifiers() : ((Field) obj).getModifiers();
            if (!Modifier.isPublic(mod) || Modifier.isStatic(mod)) {
                return true;
            }
            if (obj.getAnnotation(NotColumn.class) != null) {
                return true;
            }
            return false;
        }

        /**
         * Types that ValueType maps to OBJECT are reported to Diagnostics.typeWarnings and left
         * out of the property set.
         */
        private static boolean isSkippedType(Class<?> type) {
            if (ValueType.forClass(type) == ValueType.OBJECT) {
                Diagnostics.typeWarnings.report(type.getName());
                return true;
            }
            return false;
        }

        /**
         * Walks from type up its superclasses, stopping before Object, HashMap or Local.
         * Subclasses are scanned first, and the containsKey checks keep their members over
         * inherited ones of the same name.
         */
        public BeanAccessor(Class<?> type) {
            try {
                while (type != null && type != Object.class && type != HashMap.class && type != Local.class) {
                    Field[] fields = type.getDeclaredFields();
                    Method[] methods = type.getDeclaredMethods();
                    for (Field field : fields) {
                        String name = field.getName();
                        // A field becomes a property only if it is public, non-static, not
                        // NotColumn and of a type ValueType accepts.
                        if (members.containsKey(name) || isIgnored(field) || isSkippedType(field.getType())) {
                            continue;
                        }
                        BeanProperty property = new BeanProperty();
                        property.field = field;
                        members.putNew(name, property);
                    }
                    PairMap<String, Method> getterMethods = new PairMap<String, Method>();
                    for (Method method : methods) {
                        // Getter candidates take no parameters and return neither Object nor a
                        // skipped type.
                        if (method.getParameterTypes().length != 0 || method.getReturnType() == Object.class
                                || isIgnored(method) || isSkippedType(method.getReturnType())) {
                            continue;
                        }
                        getterMethods.putNew(method.getName(), method);
                    }

                    // Setter lookup tries, in order, a method with the getter's own name taking
                    // its return type, then set plus the name after get, then set plus the name
                    // after is. For getPrice() returning int, it looks for getPrice(int) and then
                    // setPrice(int), naming the property Price with the capital kept; isActive()
                    // returning boolean becomes Active through setActive(boolean).
                    for (Map.Entry<String, Method> mi : getterMethods) {
                        final String getMethodName = mi.getKey();
                        String propName = getMethodName;
                        Method setMethod = null;
                        try {
                            setMethod = type.getMethod(propName, mi.getValue().getReturnType());
                        } catch (Exception ex) {
                        }
                        if (setMethod == null && propName.startsWith("get")) {
                            propName = new String(propName.substring(3));
                            try {
                                setMethod = type.getMethod("set" + propName, mi.getValue().getReturnType());
                            } catch (Exception ex) {
                            }
                        }

                        if (setMethod == null && propName.startsWith("is")) {
                            propName = new String(propName.substring(2));
                            try {
                                setMethod = type.getMethod("set" + propName, mi.getValue().getReturnType());
                            } catch (Exception ex) {
                            }
                        }
                        // A getter without a usable public setter is dropped, as is any name
                        // already taken by a field or by a subclass member.
                        if (members.containsKey(propName) || setMethod == null || isIgnored(setMethod)) {
                            continue;
                        }
                        BeanProperty property = new BeanProperty();
                        property.getter = mi.getValue();
                        property.setter = setMethod;
                        members.putNew(propName, property);
                    }
                    // A NotColumn class is scanned itself, but it stops the climb to its
                    // superclasses.
                    if (type.getAnnotation(NotColumn.class) != null) {
                        break;
                    }
                    type = type.getSuperclass();
                }
            } catch (Throwable e) {
                // If Errors.handle returns, construction goes on with the members found so far.
                Errors.handle(e);
            }

            // Rebuilds members under interned keys and keeps allTyped true only if every property
            // type is a plain value according to ValueType; a class with no properties counts as
            // typed.
            allTyped = true;
            PairMap<String, BeanProperty> propertyCache = new PairMap<String, BeanProperty>(members);
            members.clear();
            for (Map.Entry<String, BeanProperty> p : propertyCache) {
                members.putNew(p.getKey().intern(), p.getValue());
                Class<?> pt = p.getValue().field != null ? p.getValue().field.getType() : p.getValue().getter
                        .getReturnType();
                allTyped &= ValueType.forClass(pt).isPlainValue();
            }
            propertyCache = null;
            // Names are sorted once here, and every propertyNames call returns this same
            // collection.
            ItemList<String> plist = new ItemList<String>(members.keys());
            plist.sort();
            this.names = plist.asCollection();

        }

        final PairMap<String, BeanProperty> members = new PairMap<String, BeanProperty>(64);
        final Collection<String> names;

        /**
         * Returns the field for a field property and the getter for a getter/setter pair, or null
         * for an unknown name.
         */
        public AccessibleObject getMember(Object source, String propName) {
            BeanProperty bp = members.get(propName);
            if (bp == null) {
                return null;
            }
            if (bp.field != null) {
                return bp.field;
            }
            return bp.getter;
        }

        @Override
        public Collection<String> propertyNames(Object source) {
            return names;
        }

        @Override
        public Class<?> propertyType(Object source, String propName) {
            BeanProperty bp = members.get(propName);
            if (bp != null) {
                if (bp.field != null) {
                    return bp.field.getType();
                } else {
                    return bp.getter.getReturnType();
                }
            }
            return null;
        }

        /**
         * The BeanProperty itself serves as the ValueGetter; an unknown name gives null.
         */
        @Override
        public ValueGetter accessorFor(Object source, String propName) {
            BeanProperty bp = members.get(propName);
            if (bp != null) {
                return bp;
            }
            return bp;
        }

        /**
         * An unknown name returns FNoneObject.Value, so callers can tell a missing property from
         * one whose value is null.
         */
        @Override
        public Object getValue(Object source, String propName) {
            ValueGetter g = this.accessorFor(source, propName);
            if (g != null) {
                return g.get(source);
            }
            return FNoneObject.Value;
        }

        /**
         * Tries a direct assignment first. If that throws, for example for a String put into an
         * int field, the value goes through TypeConverter.convert to the declared type and is
         * assigned again. Returns false only for an unknown name or when the retry also throws.
         */
        @Override
        public boolean setValue(Object source, String propName, Object value) {
            BeanProperty bp = members.get(propName);
            if (bp != null) {
                try {
                    if (bp.field != null) {
                        bp.field.set(source, value);
                    } else {
                        bp.setter.invoke(source, value);
                    }
                } catch (Throwable e) {
                    try {
                        if (bp.field != null) {
                            Object v = TypeConverter.convert(value, bp.field.getType());
                            bp.field.set(source, v);
                        } else {
                            Object v = TypeConverter.convert(value, bp.getter.getReturnType());
                            bp.setter.invoke(source, v);
                        }
                    } catch (Throwable k) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Computed once in the constructor; MapAccessor overrides isTyped to return false in every
         * case.
         */
        boolean allTyped;

        @Override
        public boolean isTyped() {
            return allTyped;
        }

        /**
         * One property: either field is set, or getter and setter are set together.
         */
        final class BeanProperty implements ValueGetter {
            public Field field;
            public Method getter;
            public Method setter;

            @Override
            public Object get(Object source) {
                // Reflection failures are passed to Errors.handle, and whatever it returns becomes
                // the value.
                try {
                    if (field != null) {
                        return field.get(source);
                    } else {
                        return getter.invoke(source);
                    }
                } catch (Throwable ex) {
                    return Errors.handle(ex);
                }
            }
        }
    }
}
