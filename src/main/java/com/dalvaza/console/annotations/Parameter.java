package com.dalvaza.console.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A parameter of a {@link Command}, given as {@code --<name> <value>}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Parameter {
    String name();

    String description();

    /**
     * Checked before the default, so a required parameter's default only shows in the usage.
     */
    boolean required() default false;

    /** The value when the parameter is not given; none (null) when empty. */
    String defaultValue() default "";
}
