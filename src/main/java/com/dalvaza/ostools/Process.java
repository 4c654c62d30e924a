/*
 * Starts and controls a child process through native code. The static exec overloads fill in
 * defaults, and all of them end in the five-argument native exec, which returns the Process.
 * WaitFor, exitValue, isAlive and destroy then act on that child, while the Pid variants act on
 * any process id.
 */
package com.dalvaza.ostools;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Process extends com.dalvaza.gni.GNIObject {
  protected Process() { super(); }

  // Exec overloads
  public static Process exec(String[] cmd) throws IOException, IllegalArgumentException {
    return exec(cmd, null, false);
  }
  public static Process exec(String[] cmd, String[] env) throws IOException, IllegalArgumentException {
    return exec(cmd, env, false);
  }
  /**
   * This form supplies no username or password; the shorter forms also add a null environment and
   * inherit set to false.
   */
  public static Process exec(String[] cmd, String[] env, boolean inherit) throws IOException, IllegalArgumentException {
    return exec(cmd, env, inherit, null, null);
  }
  public static Process exec(String[] cmd, String[] env, String username, String password) throws IOException, IllegalArgumentException {
    return exec(cmd, env, false, username, password);
  }
  public static native Process exec(String[] cmd, String[] env, boolean inherit, String username, String password) throws IOException, IllegalArgumentException;
  public native void destroy();
  public native int waitFor();
  public native int exitValue() throws IllegalThreadStateException;
  /**
   * Synchronized so that concurrent callers get one shared stream over the descriptor rather than
   * separate wrappers.
   */
  public synchronized InputStream getErrorStream() {
    if (stderr == null) {
      stderr = new FileInputStream(fds[2]);
    }
    return stderr;
  }
  public synchronized InputStream getInputStream() {
    if (stdout == null) {
      stdout = new FileInputStream(fds[1]);
    }
    return stdout;
  }
  public synchronized OutputStream getOutputStream() {
    if (stdin == null) {
      stdin = new FileOutputStream(fds[0]);
    }
    return stdin;
  }
  protected native void execImp(String[] cmd, String[] env, Object none) throws IOException, IllegalArgumentException;

  public native int getPid() throws IllegalThreadStateException;
  public native boolean isAlive() throws IllegalThreadStateException;
  public static native boolean isAlivePid(int pid) throws IllegalThreadStateException;
  public static native int waitForPid(int pid);
  public static native int exitValuePid(int pid) throws IllegalThreadStateException;
  public static native int getCurrentPid();

  /**
   * Indexed by the stream getters as stdin at 0, stdout at 1 and stderr at 2.
   */
  protected FileDescriptor[] fds;
  protected FileOutputStream stdin;
  protected InputStream stdout;
  protected InputStream stderr;

  /**
   * Calls destroy when the collector finalizes an unreachable Process, so keep a reference while
   * the child should keep running.
   */
  protected void finalize() { destroy(); }

  static {
    System.loadLibrary(com.dalvaza.gni.GNI.getLibraryName("com.dalvaza.ostools"));
  }
}
