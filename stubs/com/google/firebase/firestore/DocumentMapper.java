// Part of the Cloud Firestore stand-in: turns objects into stored fields and back. An object is
// stored as its bean properties (public getX()/isX() getters and public fields); reading one back
// builds it through its no-argument constructor and sets each field through its setter or field.
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DocumentMapper {

    private DocumentMapper() {
    }

    /** Numbers are kept as Long or Double; lists, maps and objects are copied. */
    static Object encode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof DocumentReference) {
            return value;
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                list.add(encode(element));
            }
            return list;
        }
        // Any key becomes a string here; Firestore refuses a map whose keys are not strings.
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), encode(entry.getValue()));
            }
            return map;
        }
        return encodeObject(value);
    }

    static Map<String, Object> encodeObject(Object bean) {
        Map<String, Object> fields = new LinkedHashMap<>();
        try {
            for (Field field : bean.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.put(field.getName(), encode(field.get(bean)));
                }
            }
            for (Method method : bean.getClass().getMethods()) {
                String property = propertyOfGetter(method);
                if (property != null) {
                    method.setAccessible(true);
                    fields.put(property, encode(method.invoke(bean)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not store " + bean.getClass().getName(), e);
        }
        return fields;
    }

    static <T> T decode(Map<String, Object> fields, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                if (field.getValue() != null) {
                    setProperty(bean, field.getKey(), field.getValue());
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not read a document as " + type.getName(), e);
        }
    }

    private static String propertyOfGetter(Method method) {
        String name = method.getName();
        if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers())
                || method.getDeclaringClass() == Object.class) {
            return null;
        }
        if (name.startsWith("get") && name.length() > 3) {
            return Character.toLowerCase(name.charAt(3)) + name.substring(4);
        }
        boolean returnsBoolean = method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class;
        if (name.startsWith("is") && name.length() > 2 && returnsBoolean) {
            return Character.toLowerCase(name.charAt(2)) + name.substring(3);
        }
        return null;
    }

    /** Through the setter when the class has one, else through the field of that name; else ignored. */
    private static void setProperty(Object bean, String property, Object value) throws ReflectiveOperationException {
        // A property with no setter or field passes silently; Firestore logs a warning for each.
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Class<?> type = bean.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                    method.setAccessible(true);
                    method.invoke(bean, convert(value, method.getGenericParameterTypes()[0]));
                    return;
                }
            }
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(property) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(bean, convert(value, field.getGenericType()));
                    return;
                }
            }
        }
    }

    /** Converts a stored value to the declared type: numbers to its number type, lists and maps element-wise. */
    private static Object convert(Object value, Type type) {
        Class<?> raw = rawClass(type);
        Type[] arguments = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (value instanceof Number) {
            Number number = (Number) value;
            if (raw == float.class || raw == Float.class) {
                return number.floatValue();
            }
            if (raw == double.class || raw == Double.class) {
                return number.doubleValue();
            }
            // Narrows silently here, where Firestore throws for a stored number outside the int
            // range.
            if (raw == int.class || raw == Integer.class) {
                return number.intValue();
            }
            if (raw == long.class || raw == Long.class) {
                return number.longValue();
            }
            return value;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(element == null ? null : convert(element, arguments.length == 1 ? arguments[0] : Object.class));
            }
            return list;
        }
        if (value instanceof Map && Map.class.isAssignableFrom(raw)) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object element = entry.getValue();
                map.put((String) entry.getKey(), element == null ? null : convert(element, arguments.length == 2 ? arguments[1] : Object.class));
            }
            return map;
        }
        if (value instanceof Map && raw != Object.class) {
            @SuppressWarnings("unchecked")
            Map<String, Object> fields = (Map<String, Object>) value;
            return decode(fields, raw);
        }
        return value;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }
}
