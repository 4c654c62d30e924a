/*
 * Native-backed object with explicit destruction and leak detection. destroy marks the object and
 * releases its native side, and finalize reports any instance still holding native data that was
 * never destroyed. Process-wide flags, set from the GNI_DESTROYABLE environment variable or
 * setFlag, decide whether the creation stack is captured, whether creation and destruction are
 * logged, and whether a leak triggers a native assertion.
 */
package com.dalvaza.gni;

import org.apache.log4j.Logger;

public class GNIDestroyable extends GNINativeObject {

    private transient volatile boolean __destroyed = false;

    private static final Logger _logger = Logger.getLogger("gni");
    private static volatile int _flags = 0;
    public static final int FLAG_DEBUG    = 1;
    public static final int FLAG_VERBOSE  = 1 << 1;
    public static final int FLAG_NOASSERT = 1 << 2;

    static {
        String s = System.getenv("GNI_DESTROYABLE");
        if(s != null) {
          // Matching is by substring: verbose alone also turns on debug, and noassert can combine
          // with either.
          if(s.indexOf("debug") != -1 || s.indexOf("verbose") != -1) {
            setFlag(FLAG_DEBUG);
            _logger.info("enabling debug mode for GNIDestroyable");
            if(s.indexOf("verbose") != -1) setFlag(FLAG_VERBOSE);
          }
          if(s.indexOf("noassert") != -1) setFlag(FLAG_NOASSERT);
        }
    }

    public static void setFlag(int flag) {
        _flags |= flag;
    }
    public static void clearFlag(int flag) {
        _flags &= ~flag;
    }
    public boolean hasFlag(int flag) {
        // All bits of flag must be set, so hasFlag(FLAG_DEBUG|FLAG_VERBOSE) needs both.
        return (_flags & flag) == flag;
    }

    private final Throwable _location;

    private Throwable getLocation() {
        // The exception thrown and caught here carries the current stack trace, which records
        // where the object was created.
        try { throw new Exception(); }
        catch(Exception e) { return e; }
    }

    public GNIDestroyable() {
        if(hasFlag(FLAG_DEBUG)) {
            // The stack is captured only under FLAG_DEBUG; otherwise leak reports carry no
            // creation location.
            _location = getLocation();
            if(hasFlag(FLAG_DEBUG|FLAG_VERBOSE)) {
                _logger.debug("created " + this.getClass().getName() + "@" 
                            + System.identityHashCode(_location), _location);
            }
        } else {
            _location = null;
        }
    }

    @Override
    public void nativeFinalize() {
        // Setting the mark before the native release keeps finalize from reporting this object as
        // leaked.
        __destroyed = true;
        super.nativeFinalize();
    }
    
    public void destroy() {
        __destroyed = true;
        this.nativeFinalize();
    }
    
    @Override
    protected void finalize() throws Throwable {
        if(!__destroyed && !isNativeNull()) {
            if(_location != null) {
                _logger.error("Object " + this + " is leaked, destroy was not called", _location);
            } else {
                _logger.error("Object " + this + " is leaked, destroy was not called");
            }
            // Unless FLAG_NOASSERT is set, a leak fails a native assertion; the native data is
            // released afterwards.
            if(!hasFlag(FLAG_NOASSERT)) {
                com.dalvaza.util.system.Process.nativeAssert(false);
            }
            nativeFinalize();
        } else {
            if(hasFlag(FLAG_DEBUG|FLAG_VERBOSE)) {
                _logger.debug("destroyed " + getClass().getName() + "@" 
                        + System.identityHashCode(_location), getLocation());
            }
        }
    }
}
