/*
 * Finds the @Command methods of the given classes by reflection and picks one from the first one
 * or two arguments. It maps the --name value pairs onto the method's @Parameter arguments, builds
 * a fresh instance of its class with the writer injected, and invokes it. A bad command line
 * prints a message and usage on standard error and gives exit code 1.
 */
package com.dalvaza.console;

import com.dalvaza.console.annotations.Autowired;
import com.dalvaza.console.annotations.Command;
import com.dalvaza.console.annotations.EntryPoint;
import com.dalvaza.console.annotations.Module;
import com.dalvaza.console.annotations.Parameter;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one command of the given console classes from the command line:
 * {@code [<module>] <command> [--<parameter> <value>]...}, or {@code help} for the usage text.
 */
public class StandaloneConsoleExecutor {
    private final Class<?>[] consoles;

    public StandaloneConsoleExecutor(Class<?>... consoles) {
        this.consoles = consoles;
    }

    /** Runs the command that args name; returns the exit code (0 when it ran through). */
    public int run(String[] args) throws Exception {
        ConsoleWriter writer = new ConsoleWriter(System.out, System.err);
        if (args.length == 1 && args[0].equals("help")) {
            usage(writer.out(), null);
            return 0;
        }
        // Module and command are both given only when the first two arguments are words: "license
        // create --days 30" sets first to 1, while "create --days 30" sets it to 0, and then the
        // module is not checked.
        int first = args.length > 1 && !args[0].startsWith("--") && !args[1].startsWith("--") ? 1 : 0;
        Method method = null;
        // There is no break: when several commands match, the last in sorted order wins, so
        // without a module a shared command name resolves to the greatest module name.
        for (Method m : commands()) {
            if (args.length > first && name(m).equals(args[first])
                    && (first == 0 || module(m).equals(args[0]))) {
                method = m;
            }
        }
        if (method == null) {
            writer.err().println(args.length == 0 ? "No command given" : "Unknown command: " + String.join(" ", args));
            usage(writer.err(), null);
            return 1;
        }
        Map<String, String> given = new HashMap<String, String>();
        // Arguments after the command are read in pairs; a lone trailing flag or a value without
        // "--" is rejected, and a repeated parameter keeps its last value.
        for (int i = first + 1; i < args.length; i += 2) {
            if (!args[i].startsWith("--") || i + 1 == args.length) {
                return badCall(writer, method, "Expected --<parameter> <value> at: " + args[i]);
            }
            given.put(args[i].substring(2), args[i + 1]);
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Parameter p = parameter(method, i);
            // Removing each matched name leaves only unknown names in given, and these are
            // reported after the loop.
            String value = given.remove(p.name());
            if (value == null && p.required()) {
                return badCall(writer, method, "Missing required parameter --" + p.name());
            }
            if (value == null && !p.defaultValue().isEmpty()) {
                value = p.defaultValue();
            }
            // Booleans accept only "true" or "false". A missing primitive boolean becomes false
            // and a missing Boolean stays null, while any other type receives the raw string or
            // null.
            if (value != null && (types[i] == boolean.class || types[i] == Boolean.class)) {
                if (!value.equals("true") && !value.equals("false")) {
                    return badCall(writer, method, "--" + p.name() + " takes true or false");
                }
                values[i] = Boolean.valueOf(value);
            } else {
                values[i] = value == null && types[i] == boolean.class ? Boolean.FALSE : value;
            }
        }
        if (!given.isEmpty()) {
            return badCall(writer, method, "Unknown parameter --" + given.keySet().iterator().next());
        }
        // Each run makes a new instance through the no-argument constructor; only public fields,
        // as getFields returns them, that are marked @Autowired and typed ConsoleWriter receive
        // the writer.
        Object console = method.getDeclaringClass().getDeclaredConstructor().newInstance();
        for (Field f : method.getDeclaringClass().getFields()) {
            if (f.isAnnotationPresent(Autowired.class) && f.getType() == ConsoleWriter.class) {
                f.set(console, writer);
            }
        }
        try {
            method.invoke(console, values);
            return 0;
        } catch (InvocationTargetException e) {
            // Exceptions thrown by the command arrive wrapped. A ConsoleException prints just its
            // message and anything else prints "Error: " with its toString; both give exit code 1.
            Throwable t = e.getCause();
            writer.err().println(t instanceof ConsoleException ? t.getMessage() : "Error: " + t);
            return 1;
        } finally {
            writer.out().flush();
        }
    }

    private int badCall(ConsoleWriter writer, Method method, String message) {
        writer.err().println(message);
        usage(writer.err(), method);
        return 1;
    }

    private List<Method> commands() {
        List<Method> commands = new ArrayList<Method>();
        for (Class<?> c : consoles) {
            for (Method m : c.getMethods()) {
                if (m.isAnnotationPresent(Command.class)) {
                    commands.add(m);
                }
            }
        }
        // Sorting by module and then by name fixes both the usage order and which match run keeps.
        commands.sort(Comparator.comparing((Method m) -> module(m)).thenComparing(m -> name(m)));
        return commands;
    }

    private static String name(Method m) {
        return m.getAnnotation(Command.class).name();
    }

    private static String module(Method m) {
        Module module = m.getDeclaringClass().getAnnotation(Module.class);
        return module == null ? "" : module.value();
    }

    private static Parameter parameter(Method m, int i) {
        for (java.lang.annotation.Annotation a : m.getParameterAnnotations()[i]) {
            if (a instanceof Parameter) {
                return (Parameter) a;
            }
        }
        // Every parameter of a command needs @Parameter; both run and usage fail without it.
        throw new IllegalStateException(m + ": parameter " + i + " has no @Parameter");
    }

    /** Prints the usage of one command, or of all when method is null. */
    private void usage(PrintStream out, Method method) {
        if (method == null) {
            out.println("Usage: [<module>] <command> [--<parameter> <value>]...  (help: this text)");
        }
        for (Method m : commands()) {
            if (method != null && !m.equals(method)) {
                continue;
            }
            EntryPoint entry = m.getDeclaringClass().getAnnotation(EntryPoint.class);
            // Required parameters show as "--name value" and optional ones in brackets, with the
            // default or "<value>"; the trim drops the leading space left when there is no entry
            // point and the module is empty.
            StringBuilder line = new StringBuilder(entry == null ? "" : entry.value() + " ");
            line.append(module(m)).append(' ').append(name(m));
            StringBuilder details = new StringBuilder();
            for (int i = 0; i < m.getParameterTypes().length; i++) {
                Parameter p = parameter(m, i);
                String value = p.defaultValue().isEmpty() ? "<value>" : p.defaultValue();
                line.append(p.required() ? " --" + p.name() + " " + value : " [--" + p.name() + " " + value + "]");
                details.append("\n    --").append(p.name()).append(": ").append(p.description());
            }
            out.println();
            out.println(line.toString().trim());
            // The description lines and each parameter's description are indented four spaces
            // under the command line.
            out.println("    " + m.getAnnotation(Command.class).description().replace("\n", "\n    ") + details);
        }
    }
}
