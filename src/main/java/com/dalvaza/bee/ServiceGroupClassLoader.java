package com.dalvaza.bee;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/** The class loader of the servlets of one server; its classes come from the process's class path. */
public class ServiceGroupClassLoader extends URLClassLoader {
    public ServiceGroupClassLoader() throws IOException {
        // No URLs of its own, so every class is found through the parent, the loader of this
        // class.
        super(new URL[0], ServiceGroupClassLoader.class.getClassLoader());
    }
}
