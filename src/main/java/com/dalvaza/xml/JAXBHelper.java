package com.dalvaza.xml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

/** Keeps one JAXB context per package, as they are costly to build. */
public class JAXBHelper {
    private static final Logger log = Logger.getLogger("exa.xml");
    private static final Map<String, JAXBContext> contexts = new ConcurrentHashMap<String, JAXBContext>();

    /** The context of a package holding an ObjectFactory. */
    public static JAXBContext getJAXBContext(String pkg) throws JAXBException {
        // Two threads missing the same package may both build a context, and the later put wins. A
        // context is built with the first caller's context class loader and then reused by every
        // caller.
        JAXBContext context = contexts.get(pkg);
        if (context == null) {
            long start = System.currentTimeMillis();
            context = JAXBContext.newInstance(pkg, Thread.currentThread().getContextClassLoader());
            contexts.put(pkg, context);
            log.debug("JAXB context of " + pkg + " built in " + (System.currentTimeMillis() - start) + "ms");
        }
        return context;
    }

    /** Logs the contexts built so far. */
    public static void debug() {
        log.info("JAXB contexts: " + contexts.keySet());
    }
}
