package com.dalvaza.xml;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/** Pretty-prints any object for debugging: its class and its fields, one a line. */
public class EPP {
    public static String dump(Object o) {
        // Fields are read by reflection, private ones included. A null object prints as "null".
        return o == null ? "null" : ReflectionToStringBuilder.toString(o, ToStringStyle.MULTI_LINE_STYLE);
    }
}
