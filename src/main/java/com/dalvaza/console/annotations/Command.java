package com.dalvaza.console.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A method that the console runs as the command {@link #name()}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {
    String name();

    String description();

    /**
     * Every command must declare one; Safe is the only value.
     */
    Safety safety();

    enum Safety {
        Safe
    }
}
