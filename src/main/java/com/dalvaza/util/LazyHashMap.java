/*
 * A HashMap whose get never returns null: a missing key, or one mapped to null, gets a new
 * valueClass instance made with its no-argument constructor.
 */
package com.dalvaza.util;

import java.util.HashMap;

/** A map whose get creates the missing values, as new instances of a class. */
public class LazyHashMap extends HashMap<Object, Object> {
    private static final long serialVersionUID = 1L;
    private final Class<?> valueClass;

    public LazyHashMap(Class<?> valueClass) {
        this.valueClass = valueClass;
    }

    @Override
    public Object get(Object key) {
        Object value = super.get(key);
        if (value == null) {
            try {
                value = valueClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create a " + valueClass.getName(), e);
            }
            // Storing the instance before returning it means later gets for the same key return
            // that same object.
            put(key, value);
        }
        return value;
    }
}
