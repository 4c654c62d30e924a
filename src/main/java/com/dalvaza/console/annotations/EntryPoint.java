package com.dalvaza.console.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The program that holds the commands of a console class ("cvadmin", "cvdebug"). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntryPoint {
    /**
     * Printed in front of each command of the class in the usage text.
     */
    String value();
}
