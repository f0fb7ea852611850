// Stand-in for Firestore's value conversion (not served here): stored values, copies, and objects mapped by field name.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Values {
    private Values() {
    }

    // A value as Firestore stores it: whole numbers Long, fractions Double, dates Timestamp,
    // maps HashMap, lists ArrayList, other objects a map of their fields.
    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long
                || v instanceof Timestamp || v instanceof GeoPoint || v == FieldValue.DELETE) {
            return v;
        }
        // Uses this device's clock at the call, where Firestore fills in the server's commit time.
        if (v == FieldValue.SERVER_TIMESTAMP) return Timestamp.now();
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Double || v instanceof Float) return ((Number) v).doubleValue();
        if (v instanceof Date) return new Timestamp((Date) v);
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v instanceof Map) {
            HashMap<String, Object> m = new HashMap<>();
            // Any key type becomes text through String.valueOf; Firestore's object mapper throws
            // for a map whose keys are not strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), normalize(e.getValue()));
            return m;
        }
        if (v instanceof Collection) {
            ArrayList<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) l.add(normalize(o));
            return l;
        }
        HashMap<String, Object> m = new HashMap<>();
        try {
            // Every instance field counts, private ones too; Firestore's mapper serializes only
            // public fields and public getters.
            for (Field f : fields(v.getClass())) {
                Object value = f.get(v);
                // As with the sentinel above, this is a client time, not the server's.
                if (value == null && f.isAnnotationPresent(ServerTimestamp.class)) value = Timestamp.now();
                m.put(name(f), normalize(value));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Could not serialize " + v.getClass().getName(), e);
        }
        return m;
    }

    // Deep copy of a stored value (maps and lists; the rest is immutable).
    static Object copy(Object v) {
        if (v instanceof Map) {
            HashMap<String, Object> m = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put((String) e.getKey(), copy(e.getValue()));
            return m;
        }
        if (v instanceof List) {
            ArrayList<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) l.add(copy(o));
            return l;
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, Object> copyMap(HashMap<String, Object> m) {
        return (HashMap<String, Object>) copy(m);
    }

    // Value at a dotted field path, or null.
    static Object at(Map<?, ?> data, String path) {
        Object v = data;
        for (String key : path.split("\\.")) {
            if (!(v instanceof Map)) return null;
            v = ((Map<?, ?>) v).get(key);
        }
        return v;
    }

    static boolean has(Map<?, ?> data, String path) {
        int dot = path.lastIndexOf('.');
        Object parent = dot < 0 ? data : at(data, path.substring(0, dot));
        return parent instanceof Map && ((Map<?, ?>) parent).containsKey(path.substring(dot + 1));
    }

    // Sets (or with FieldValue.delete() removes) the field at a dotted path, making the maps on the way.
    @SuppressWarnings("unchecked")
    static void put(HashMap<String, Object> doc, String[] keys, Object value) {
        HashMap<String, Object> m = doc;
        for (int i = 0; i < keys.length - 1; i++) {
            Object sub = m.get(keys[i]);
            if (!(sub instanceof HashMap)) {
                sub = new HashMap<String, Object>();
                m.put(keys[i], sub);
            }
            m = (HashMap<String, Object>) sub;
        }
        if (value == FieldValue.DELETE) m.remove(keys[keys.length - 1]);
        else m.put(keys[keys.length - 1], copy(value));
    }

    // Writes a field, merging a map value into the map already there.
    @SuppressWarnings("unchecked")
    static void merge(HashMap<String, Object> target, String key, Object value) {
        if (value == FieldValue.DELETE) {
            target.remove(key);
        } else if (value instanceof Map) {
            Object old = target.get(key);
            HashMap<String, Object> sub = old instanceof HashMap ? (HashMap<String, Object>) old : new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) merge(sub, e.getKey(), e.getValue());
            target.put(key, sub);
        } else {
            target.put(key, copy(value));
        }
    }

    // Builds an object with its no-argument constructor and fills the fields named like the keys.
    static <T> T toObject(Map<?, ?> data, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            // Fields are set directly, private ones included; Firestore uses a public setter, or
            // else only a public field.
            for (Field f : fields(type)) {
                String key = name(f);
                if (!data.containsKey(key)) continue;
                Object v = convert(data.get(key), f.getGenericType());
                if (v != null || !f.getType().isPrimitive()) f.set(object, v);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of type " + type.getName(), e);
        }
    }

    private static Object convert(Object v, Type type) {
        if (v == null) return null;
        if (type instanceof WildcardType) return convert(v, ((WildcardType) type).getUpperBounds()[0]);
        Type[] args = null;
        if (type instanceof ParameterizedType) {
            args = ((ParameterizedType) type).getActualTypeArguments();
            type = ((ParameterizedType) type).getRawType();
        }
        if (!(type instanceof Class)) return copy(v);
        Class<?> c = (Class<?>) type;
        if (v instanceof Number) {
            Number n = (Number) v;
            // Out-of-range values wrap, so a stored 3000000000 becomes -1294967296; Firestore
            // throws for a value outside the 32-bit range.
            if (c == int.class || c == Integer.class) return n.intValue();
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == float.class || c == Float.class) return n.floatValue();
        }
        if (v instanceof Timestamp && c == Date.class) return ((Timestamp) v).toDate();
        if (v instanceof Map && c.isAssignableFrom(HashMap.class)) {
            HashMap<String, Object> m = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put((String) e.getKey(), convert(e.getValue(), args != null ? args[1] : Object.class));
            }
            return m;
        }
        if (v instanceof Map) return toObject((Map<?, ?>) v, c);
        if (v instanceof List && c.isAssignableFrom(ArrayList.class)) {
            ArrayList<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) l.add(convert(o, args != null ? args[0] : Object.class));
            return l;
        }
        if (c == boolean.class) c = Boolean.class;
        if (c.isInstance(v)) return v;
        throw new RuntimeException("Could not convert " + v.getClass().getName() + " to " + c.getName());
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) continue;
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    // Kotlin's `isX` Boolean property is the document field "x", as with a bean getter.
    private static String name(Field f) {
        String n = f.getName();
        boolean bool = f.getType() == boolean.class || f.getType() == Boolean.class;
        if (bool && n.length() > 2 && n.startsWith("is") && Character.isUpperCase(n.charAt(2))) {
            return Character.toLowerCase(n.charAt(2)) + n.substring(3);
        }
        return n;
    }
}
