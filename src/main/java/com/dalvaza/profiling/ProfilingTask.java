/*
 * Represents a named task tied to a profiling domain and obtained through the domain's getTask.
 * begin and end call native code only while global collection is on and the owning domain is
 * enabled.
 */
package com.dalvaza.profiling;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

public class ProfilingTask extends GNIObject {
    static {
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.profiling"));
    }
    public void begin() {
        if (ProfilingCollection.isCollecting() && domain.isEnabled())
            _begin();
    }
    
    public void end() {
        if (ProfilingCollection.isCollecting() && domain.isEnabled())
            _end();
    }
    
    ProfilingTask(ProfilingDomain domain, String task) {
        this.domain=domain;
        init(domain,task);
    }
    
    private native void init(ProfilingDomain domain, String task);
    private native void _begin();
    private native void _end();
    
    private ProfilingDomain domain;
}
