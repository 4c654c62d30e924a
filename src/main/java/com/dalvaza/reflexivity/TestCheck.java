/*
 * Test helper that runs a task it expects to throw and returns a fluent checker over the caught
 * exception. If the task completes normally, an AssertionError is raised, and a failed check
 * raises a RuntimeException with the original exception as its cause.
 */
package com.dalvaza.reflexivity;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;

/**
 * Helpers for tests
 *
 */
public class TestCheck {

    private TestCheck() {
        throw new RuntimeException("Instanciation not allowed");
    }

    public static ThenVerify assertFail(Runnable runnable) throws AssertionError, NullPointerException {
        Preconditions.checkNotNull(runnable);
        // Wraps the Runnable as a Callable that returns null, so both overloads share the same
        // catch logic.
        return assertFail(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                runnable.run();
                return null;
            }
        });
    }

    /**
     *
     * @param <T>
     * @param callable
     * @return
     * @throws RuntimeException If an Exception is expected and the class of the exception is not the one what's expected
     */
    public static <T> ThenVerify assertFail(Callable<T> callable) throws RuntimeException {
        Preconditions.checkNotNull(callable);
        try {
            callable.call();
        } catch (final Exception ex) {
            return new ThenVerify() {
                @Override
                public ThenVerify andMessageContains(String expectedWords) {
                    Preconditions.checkNotNull(ex);
                    String message = ex.getMessage().toLowerCase();
                    // Lower-cases the expected text and splits it on whitespace, and each word
                    // must appear somewhere in the lower-cased message, in any order; for example,
                    // "Not FOUND" passes for the message "Item not found".
                    for (String w : expectedWords.toLowerCase().split("\\s+")) {
                        if (!message.contains(w)) {
                            throw new RuntimeException("The word '" + w + "' should be in the error message.\n"
                                    + "Error message:\n" + message + "\n", ex);
                        }
                    }
                    return this;
                }

                @Override
                public ThenVerify andExceptionIsKindOf(Class<?> clazz) {
                    // isInstance accepts subclasses, so a check for RuntimeException passes when
                    // the task threw an IllegalArgumentException.
                    if (!clazz.isInstance(ex)) {
                        throw new RuntimeException("Unexpected type.\n" + "Actual:" + ex.getClass().getName() + "\n"
                                + "Expected:" + clazz.getName(), ex);
                    }
                    return this;
                }
            };
        }
        throw new AssertionError("Exception throw is expected but nothing happened.");
    }

    public interface ThenVerify {

        public ThenVerify andExceptionIsKindOf(Class<?> clazz);

        public ThenVerify andMessageContains(String expectedWords);
    }
}
