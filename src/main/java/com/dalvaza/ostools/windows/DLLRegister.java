/*
 * Registers COM server DLLs in two ways. The static helpers run regsvr32 silently, either through
 * ShellExecute with one elevated retry or under another user's credentials through
 * Impersonate.execWithLogon. An instance instead loads the DLL named at construction through
 * native code, registers it with registerDll, and unloads it on close or finalization. The shared
 * native library is loaded when the class initializes.
 */
package com.dalvaza.ostools.windows;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

import java.io.Closeable;
import java.io.IOException;

public class DLLRegister extends GNIObject implements Closeable {
    
    public static final String REGSVR32 = "regsvr32.exe";
    
    public static void registerCOMServer(String filename) throws IOException {
      // The filename is wrapped in double quotes so a path with spaces reaches regsvr32 as one
      // argument.
      String args = "/s \"" + filename + "\"";
      int c = ShellExecute.exec(REGSVR32, args, 0, false);
      // access denied: retry elevated
      if (5 == c) {
        c = ShellExecute.exec(REGSVR32, args, 0, true);
      }
      
      // Any nonzero code becomes an IOException carrying the number, including a second 5 from the
      // elevated retry.
      if (0 != c) {
        throw new IOException("return code " + c);
      }
    }
    
    public static void registerCOMServer(String username, String password, String path) throws IOException {
      // Each element is a separate argument, so the path needs no quoting here; this overload has
      // no elevated retry.
      String[] al = new String[] { "regsvr32.exe", "/s", path };
      int ret = Impersonate.execWithLogon(username, password, al);
      if (0 != ret) {
        throw new IOException("return code " + ret);
      }
    }

    public DLLRegister(String filename_) {
        filename = filename_;
    }
    
    public void loadDll() throws IOException {
      loadDllInternal(filename);
    }
    
    public native void registerDll() throws IOException;
    
    @Override
	public void close() {
        unload();
    }
    
    @Override
	public void finalize() {
        close();
    }
    
    private native void loadDllInternal(String filename_);
    private native void unload();

    protected final String filename;
    
    static {
        // Resolves the platform library name through GNI and loads it before any native method of
        // this class can run.
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.ostools.windows"));
    }
}
