/*
 * Stand-in for the Realtime Database's snapshot (see FirebaseDatabase): a copy of the tree at one
 * path, mapped to a model through its no-argument constructor and setters, as a model is stored
 * through its getters (getUser_id gives "user_id").
 */
package com.google.firebase.database;

import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {

    @Nullable private final String key;
    @Nullable private final Object value;

    DataSnapshot(@Nullable String key, @Nullable Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    @Nullable
    public String getKey() {
        return key;
    }

    /** A leaf as it is stored, or a node as a Map. */
    @Nullable
    public Object getValue() {
        return toTree(value);
    }

    /** A leaf as that class, or a node built into a model of that class. */
    @Nullable
    public <T> T getValue(Class<T> valueType) {
        return toModel(value, valueType);
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> child : FirebaseDatabase.asMap(value).entrySet()) {
                children.add(new DataSnapshot(child.getKey(), child.getValue()));
            }
        }
        return children;
    }

    /** A copy of value as the tree holds it; null for nothing or a node left empty. */
    @Nullable
    static Object toTree(@Nullable Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        Map<String, Object> node = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                Object tree = toTree(child.getValue());
                if (tree != null) node.put(String.valueOf(child.getKey()), tree);
            }
        } else {
            for (Method getter : value.getClass().getMethods()) {
                if (getter.getName().startsWith("get") && getter.getParameterCount() == 0
                        && getter.getDeclaringClass() != Object.class) {
                    Object tree = toTree(invoke(getter, value));
                    if (tree != null) node.put(propertyName(getter), tree);
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    @Nullable
    private static <T> T toModel(@Nullable Object value, Class<T> type) {
        if (value == null || type.isInstance(value)) return type.cast(toTree(value));
        if (!(value instanceof Map)) return type.cast(value);
        try {
            T model = type.getConstructor().newInstance();
            for (Method setter : type.getMethods()) {
                if (setter.getName().startsWith("set") && setter.getParameterCount() == 1) {
                    Object child = FirebaseDatabase.asMap(value).get(propertyName(setter));
                    if (child != null) invoke(setter, model, toModel(child, setter.getParameterTypes()[0]));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " has no public no-argument constructor", e);
        }
    }

    /** getUser_id and setUser_id give "user_id". */
    private static String propertyName(Method accessor) {
        String name = accessor.getName().substring(3);
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static Object invoke(Method method, Object target, Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't call " + method, e);
        }
    }
}
