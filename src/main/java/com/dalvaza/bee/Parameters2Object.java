/*
 * Builds an instance of a class from request-style parameters, where each key names a public field
 * or a one-argument setter and only the last value given for a key is applied. The key "output" is
 * always passed over. Public fields of primitive or String type are set directly. When no public
 * field matches, setters taking String, Long, Integer, Short, Byte, Double, Float or Boolean are
 * tried in that order, and a key matching neither a field nor a setter ends in
 * IllegalArgumentException.
 */
package com.dalvaza.bee;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class Parameters2Object {

    @SuppressWarnings({ "deprecation", "unchecked", "rawtypes" })
    public static <T> T create(Class<T> clazz, Map<String, String[]> params) throws Exception {
        // The class needs an accessible no-argument constructor, otherwise this call throws and
        // create fails.
        T ret = clazz.newInstance();
        for(String key : params.keySet()) {
            String[] values = params.get(key);
            if(values.length==0) {
                continue;
            }
            // For {"count": ["1", "5"]} the value applied is "5".
            String value = values[values.length-1];

            if(key.equals("output")) {
                continue;
            }

            try {
                // getField finds only public fields, inherited ones included; any other key drops
                // to the setter search in the catch block.
                Field f = clazz.getField(key);
                Class<?> cF = f.getType();
                // A parse failure, such as "abc" for an int field, throws NumberFormatException
                // out of create; Boolean.parseBoolean never fails and gives false for anything but
                // "true" in any letter case.
                if(cF==byte.class) {
                    f.setByte(ret, Byte.parseByte(value));
                } else if(cF==double.class) {
                    f.setDouble(ret, Double.parseDouble(value));
                } else if(cF==float.class) {
                    f.setFloat(ret, Float.parseFloat(value));
                } else if(cF==int.class) {
                    f.setInt(ret, Integer.parseInt(value));
                } else if(cF==long.class) {
                    f.setLong(ret, Long.parseLong(value));
                } else if(cF==short.class) {
                    f.setShort(ret, Short.parseShort(value));
                } else if(cF==boolean.class) {
                    f.setBoolean(ret, Boolean.parseBoolean(value));
                } else if(cF==String.class) {
                    f.set(ret, value);
                } else {
                    // A public field of any other type, boxed types included, fails the whole call
                    // rather than being skipped.
                    throw new Exception("Can't set " + key + " to " + value + " on " + clazz.getCanonicalName());
                }
            } catch(NoSuchFieldException e) {
                // Key "maxSize" looks for setMaxSize.
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                Method m = null;

                if(m==null) {
                    try {
                        // m becomes non-null as soon as getMethod finds a setter, so the first
                        // parameter type in this order wins and the later blocks are skipped;
                        // getMethod matches exact parameter types, so a setter taking primitive
                        // long is not found by the Long lookup.
                        m = clazz.getMethod(setter, String.class);
                        m.invoke(ret, value);
                    } catch(NoSuchMethodException ex) {}
                }
                if(m==null) {
                    try {
                        m = clazz.getMethod(setter, Long.class);
                        // Once a setter is found, a value that does not parse throws out of create
                        // instead of trying the next type.
                        m.invoke(ret, Long.parseLong(value));
                    } catch(NoSuchMethodException ex) {}
                }
                if(m==null) {
                    try {
                        m = clazz.getMethod(setter, Integer.class);
                        m.invoke(ret, Integer.parseInt(value));
                    } catch(NoSuchMethodException ex) {}
                }
                if(m==null) {
                    try {
                        m = clazz.getMethod(setter, Short.class);
                        System.out.println(m.toString());
                        m.invoke(ret, Short.parseShort(value));
                    } catch(NoSuchMethodException ex) {}
                }
                if(m==null) {
                    try {
                        m = clazz.getMethod(setter, Byte.class);
                        m.invoke(ret, Byte.parseByte(value));
                    } catch(NoSuchMethodException ex) {}
                }
                if(m==null) {
                    try {
                        m = clazz.getMethod(setter, Double.class);
                        m.invoke(ret, Double.parseDouble(value));
                    } catch(NoSuchMethodException ex) {}
                }
                if(m==null) {
                    try {
                        m = clazz.getMethod(setter, Float.class);
                        m.invoke(ret, Float.parseFloat(value));
                    } catch(NoSuchMethodException ex) {}
                }
                if(m==null) {
                    try {
                        m = clazz.getMethod(setter, Boolean.class);
                        m.invoke(ret, Boolean.parseBoolean(value));
                    } catch(NoSuchMethodException ex) {}
                }
                // No matching field or setter for this parameter: reject it
                if(m==null && !key.equals("output")) {
                    throw new IllegalArgumentException("invalid parameter " + key);
                }
            }
        }
        return ret;
    }
}
