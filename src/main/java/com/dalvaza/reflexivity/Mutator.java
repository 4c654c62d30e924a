/*
 * Walks a dotted path through an object graph by reflection and sets, replaces or appends the
 * value at its end. apply parses the line with LINE, matches each step with STEP, and finds and
 * reads each field, moving owner one object deeper per step until the last step. There it writes
 * through write, List.set or List.add. value turns the right-hand text into an object of the
 * target type, asking the overridable enumeratesClasses for extra classes that a new may create.
 * Every problem surfaces as a MutatorException.
 */
package com.dalvaza.reflexivity;

import java.lang.invoke.MethodType;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies one line of a mutator script to an object graph, through the fields of its objects:
 *
 * <pre>
 *   path = value     sets the field that the path names (or the list element: items[2] = ...)
 *   path += value    appends the value to the list that the path names
 * </pre>
 *
 * A path is field names separated by dots, each one may index a list: "order.items[2].name".
 * A value is "null", "new Type" (a new object of the field's type, or of one of the classes that
 * {@link #enumeratesClasses} gives for the field, named by its simple name) or a literal converted
 * to the field's type (string, number, boolean, enum; surrounding double quotes are removed).
 */
public class Mutator {

    public static class MutatorException extends Exception {
        private static final long serialVersionUID = 1L;

        public MutatorException(String message) {
            super(message);
        }

        public MutatorException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Example: order.items[2].name = "x" gives the path order.items[2].name, the operator = and
     * the text "x".
     */
    private static final Pattern LINE = Pattern.compile("([\\w.\\[\\]]+)\\s*(\\+?=)\\s*(.*)");
    /**
     * A field name with an optional index made of digits only, so a negative index never matches.
     */
    private static final Pattern STEP = Pattern.compile("(\\w+)(?:\\[(\\d+)\\])?");

    public void apply(Object subject, String line) throws MutatorException {
        Matcher m = LINE.matcher(line.trim());
        if (!m.matches()) {
            throw new MutatorException("Expected '<path> = <value>' or '<path> += <value>': " + line);
        }
        boolean append = m.group(2).equals("+=");
        String text = m.group(3).trim();
        // The limit -1 keeps empty steps, so a path such as a..b or a. fails STEP instead of
        // silently losing a step.
        String[] steps = m.group(1).split("\\.", -1);
        Object owner = subject;
        for (int i = 0; i < steps.length; i++) {
            Matcher s = STEP.matcher(steps[i]);
            if (!s.matches()) {
                throw new MutatorException("Bad element '" + steps[i] + "' in path " + m.group(1));
            }
            Field field = field(owner, s.group(1));
            // Read even at the last step, since indexing and appending work on the list it holds.
            Object current = read(field, owner);
            boolean last = i == steps.length - 1;
            if (s.group(2) != null) {
                List<Object> list = list(current, steps[i]);
                int index = Integer.parseInt(s.group(2));
                // An index never grows the list; an element is added only with += on the list
                // itself.
                if (index >= list.size()) {
                    throw new MutatorException("No element " + index + " in " + steps[i] + " (size " + list.size() + ")");
                }
                if (last && !append) {
                    // The element is converted to the list's type argument, e.g. String for a
                    // List<String>.
                    list.set(index, value(text, field, elementType(field)));
                    return;
                }
                // An indexed step cannot take +=, e.g. items[2] += x.
                if (last) {
                    throw new MutatorException("Cannot append to the element " + steps[i]);
                }
                current = list.get(index);
            } else if (last && append) {
                // A null list field gets a new ArrayList written back before the append; a field
                // whose type cannot hold an ArrayList fails in write.
                if (current == null) {
                    current = new ArrayList<Object>();
                    write(field, owner, current);
                }
                list(current, steps[i]).add(value(text, field, elementType(field)));
                return;
            } else if (last) {
                write(field, owner, value(text, field, field.getType()));
                return;
            }
            // Only intermediate steps reach here, and they need an object to descend into.
            if (current == null) {
                throw new MutatorException(steps[i] + " is null in " + m.group(1));
            }
            owner = current;
        }
    }

    /**
     * The classes that a "new Type" may create for a field besides the field's own type.
     *
     * @param typeName the type named in the script
     * @param annotatedElement the field
     * @param valueType the type of the field, or of the elements of the list that it holds
     */
    protected Iterable<Class<?>> enumeratesClasses(String typeName, AnnotatedElement annotatedElement, Class<?> valueType) {
        // None by default; subclasses return candidate classes for abstract or interface types.
        return Collections.emptyList();
    }

    private static Field field(Object owner, String name) throws MutatorException {
        // Walks from the object's class up to Object, leaving out static fields; the first field
        // found for a name wins, so a subclass field hides a superclass field of the same name.
        Map<String, Field> fields = new TreeMap<String, Field>();
        for (Class<?> c = owner.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !fields.containsKey(f.getName())) {
                    fields.put(f.getName(), f);
                }
            }
        }
        try {
            Field f = NamedObjects.get(fields, name, "No field '%s' in %s.", name, owner.getClass().getName());
            // Allows private and protected fields to be read and written.
            f.setAccessible(true);
            return f;
        } catch (RuntimeException e) {
            throw new MutatorException(e.getMessage(), e);
        }
    }

    private static Object read(Field field, Object owner) throws MutatorException {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new MutatorException("Cannot read " + field.getName(), e);
        }
    }

    private static void write(Field field, Object owner, Object value) throws MutatorException {
        try {
            field.set(owner, value);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new MutatorException("Cannot set " + field.getName() + " to " + value, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value, String name) throws MutatorException {
        if (!(value instanceof List)) {
            throw new MutatorException(name + " is not a list: " + value);
        }
        return (List<Object>) value;
    }

    private static Class<?> elementType(Field field) {
        // Example: List<String> gives String, while a raw List, List<T> or List<? extends X> gives
        // Object, so literals stay strings.
        Type t = field.getGenericType();
        if (t instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
        }
        return Object.class;
    }

    private Object value(String text, Field field, Class<?> type) throws MutatorException {
        if (text.equals("null")) {
            return null;
        }
        if (text.startsWith("new ")) {
            String typeName = text.substring(4).trim();
            Map<String, Class<?>> classes = new TreeMap<String, Class<?>>();
            // The field's own type is a candidate only when it is a concrete class; classes from
            // enumeratesClasses come after it and replace it when they share its simple name.
            if (!type.isPrimitive() && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
                classes.put(type.getSimpleName(), type);
            }
            for (Class<?> c : enumeratesClasses(typeName, field, type)) {
                classes.put(c.getSimpleName(), c);
            }
            try {
                Constructor<?> constructor = NamedObjects.get(classes, typeName, "No type '%s' for %s.", typeName,
                        field.getName()).getDeclaredConstructor();
                // The no-argument constructor may be private.
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (Exception e) {
                throw new MutatorException(e.getMessage(), e);
            }
        }
        // Quotes are stripped only when both ends have one, so a lone quote character is kept.
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        // Primitives map to their wrappers, e.g. int to Integer, so the valueOf lookup finds
        // Integer.valueOf and "42" becomes 42.
        Class<?> c = MethodType.methodType(type).wrap().returnType();
        if (c == String.class || c == Object.class) {
            return text;
        }
        try {
            try {
                if (c.isEnum()) {
                    return Enum.valueOf((Class) c, text);
                }
                return c.getMethod("valueOf", String.class).invoke(null, text);
            } catch (NoSuchMethodException e) {
                // Without a static valueOf(String), as for BigDecimal, the String constructor is
                // used.
                return c.getConstructor(String.class).newInstance(text);
            }
        } catch (InvocationTargetException e) {
            throw new MutatorException("Cannot convert '" + text + "' to " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new MutatorException("Cannot convert '" + text + "' to " + type.getName(), e);
        }
    }
}
