package com.dalvaza.flis;

/** Describes the methods of a FLIS service; generated for each service as <schema>FLISHelper. */
public abstract class FLISServiceHelper {
    /** The FLEA message class a method answers, or null when it answers nothing. */
    public abstract Class<?> getOutputClass(String method);
}
