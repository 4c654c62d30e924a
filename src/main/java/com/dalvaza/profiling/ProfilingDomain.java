/*
 * Registers named profiling domains, with one instance per name, and each domain keeps a cache of
 * named tasks. A task begin or end reaches native code only while both the global collecting flag
 * and this domain's enabled flag are true, so turning off either one silences every task of the
 * domain. Domains start enabled.
 */
package com.dalvaza.profiling;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to declare profiling domains.<br>
 * You should enable and disable every domain individually 
 * (create a CLI/config option to call enable on it)<br>
 * Tasks are only profiled in enabled domains.
 * 
 */
public class ProfilingDomain extends GNIObject {
    
    static {
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.profiling"));
    }
    
    /**
     * Creates the domain on first request and caches it, so native init runs once per name and
     * later calls return the same instance; it is synchronized because the shared map is a plain
     * HashMap.
     */
    public static synchronized ProfilingDomain get(String domain) {
        ProfilingDomain result = domains.get(domain);
        if (result == null) {
            result = new ProfilingDomain(domain);
            domains.put(domain, result);
        }
        return result;
    }
    
    public static synchronized void enableDomain(String domain) {
        get(domain).enable(); 
    }
    
    public static synchronized void disableDomain(String domain) {
        get(domain).disable(); 
    }
    
    public void enable() {
        enabled=true;
        _enable();
    }
    
    public void disable() {
        enabled=false;
        _disable();
    }
    
    public void taskBegin(String task) {
        if (ProfilingCollection.isCollecting() && isEnabled())
            _taskBegin(task);
    }
    
    public void taskEnd() {
        if (ProfilingCollection.isCollecting() && isEnabled())
            _taskEnd();
    }
    
    /**
     * Caches tasks per domain the same way get caches domains; each task keeps this domain so that
     * its begin and end follow this domain's enabled flag.
     */
    public synchronized ProfilingTask getTask(String task) {
        ProfilingTask result=tasks.get(task);
        if (result==null) {
            result=new ProfilingTask(this,task);
            tasks.put(task, result);
        }
        return result;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    private ProfilingDomain(String domain) {
        init(domain);
    }
    
    private native void init(String domain);
    private native void _enable();
    private native void _disable();
    private native void _taskBegin(String task);
    private native void _taskEnd();
   
    private boolean enabled=true;
    private final Map<String,ProfilingTask> tasks = new HashMap<String,ProfilingTask>();
    private static final Map<String,ProfilingDomain> domains = new HashMap<String,ProfilingDomain>();
    
}
