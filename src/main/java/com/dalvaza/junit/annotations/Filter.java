package com.dalvaza.junit.annotations;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;

import org.junit.Ignore;

/**
 * Tells whether NGTestRunner runs a test class or a test method: the ones annotated
 * with {@link Ignore} are left out (NGTestRunner replaces the JUnit runner's own check).
 */
public class Filter {

    /**
     * Static methods only; no instances.
     */
    private Filter() {
    }

    public static boolean accept(Class<?> testClass) {
        return accept((AnnotatedElement) testClass);
    }

    public static boolean accept(Method testMethod) {
        return accept((AnnotatedElement) testMethod);
    }

    private static boolean accept(AnnotatedElement element) {
        // Only the presence of Ignore counts; its text is not used.
        return element.getAnnotation(Ignore.class) == null;
    }
}
