/*
 * Registry of the share service's remote methods, mapping each method name to the command class it
 * takes and the class it returns, or null when it returns nothing. The tables are filled once in
 * the constructor, and a shared instance is kept for reuse; ShareClient hands this class to its
 * base service client.
 */
package com.dalvaza.ds.share2.http;

import com.dalvaza.ds.share2.command.AbortSession;
import com.dalvaza.ds.share2.command.ActiveGeneration;
import com.dalvaza.ds.share2.command.CommitSession;
import com.dalvaza.ds.share2.command.Files;
import com.dalvaza.ds.share2.command.Generation;
import com.dalvaza.ds.share2.command.Ls;
import com.dalvaza.ds.share2.command.Notify;
import com.dalvaza.ds.share2.command.SessionId;
import com.dalvaza.ds.share2.command.StartSession;
import com.dalvaza.flis.FLISServiceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareFLISFLISHelper extends FLISServiceHelper{
private static ShareFLISFLISHelper instance = new ShareFLISFLISHelper();
static public ShareFLISFLISHelper instance() {
    return instance;
    }
    
    /**
     * Names in registration order; getMethods returns this list itself, not a copy.
     */
    private List<String> methods = new ArrayList<String>();
    private Map<String,Class<?>> inputClasses = new HashMap<String,Class<?>>();
    private Map<String,Class<?>> outputClasses = new HashMap<String,Class<?>>();
    
    public ShareFLISFLISHelper() {
        methods.add("ls");
        outputClasses.put("ls", Files.class);
        inputClasses.put("ls", Ls.class);
        methods.add("activeGeneration");
        outputClasses.put("activeGeneration", Generation.class);
        inputClasses.put("activeGeneration", ActiveGeneration.class);
        methods.add("notify");
        // A null output class marks notify, commitSession and abortSession as returning no result.
        outputClasses.put("notify", null);
        inputClasses.put("notify", Notify.class);
        methods.add("startSession");
        outputClasses.put("startSession", SessionId.class);
        inputClasses.put("startSession", StartSession.class);
        methods.add("commitSession");
        outputClasses.put("commitSession", null);
        inputClasses.put("commitSession", CommitSession.class);
        methods.add("abortSession");
        outputClasses.put("abortSession", null);
        inputClasses.put("abortSession", AbortSession.class);
        }
    
    public List<String> getMethods() {
        return methods;
        }
    
    /**
     * An unregistered name yields null from both lookups.
     */
    public Class<?> getInputClass(String method) {
        return inputClasses.get(method);
        }

    @Override
    public Class<?> getOutputClass(String method) {
        return outputClasses.get(method);
        }
    }
