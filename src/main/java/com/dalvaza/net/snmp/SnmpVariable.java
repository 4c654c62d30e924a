package com.dalvaza.net.snmp;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

import java.net.InetAddress;

/**
   SNMP scalar java object.
   Use mibs service to register scalars into a node.
  
   From java, use the XML mib definition. This mib will provide all necessary
   nodes with the appropriate OID. Then push value into this scalar.
  */
public class SnmpVariable extends GNIObject {
  
  /** Basic constructor, without initial value */
  public SnmpVariable() {
    // The native scalar must exist before any setter is called.
    init();
  }
  
  /** String, InetAddress, Boolean, Integer, Long, Float and Double supported */
  /** @param val sets the initial value of the snmp scalar */
  public SnmpVariable(Object val) {
    // init() must come first, because set() writes into the native scalar that init() creates.
    init();
    set(val);
  }
  
  /** Clear the value of this scalar */
  public synchronized native void clear();
  
  /** Return this scalar content */
  public synchronized Object get() { return value; }
  
  /** String, InetAddress, Boolean, Integer, Long, Float and Double supported */
  /** Set this scalar content */
  public synchronized void set(Object val) {
    // Each supported type picks its native setter. Integer is signed, Long goes to the unsigned
    // setter, and an InetAddress is passed as its textual address. Any other type throws without
    // changing value, and null clears the scalar.
    if (val == null) clear();
    else if (val instanceof String) setString((String) (val));
    else if (val instanceof InetAddress) setIPAddress(((InetAddress) val).getHostAddress());
    else if (val instanceof Boolean) setBoolean(((Boolean) (val)).booleanValue());
    else if (val instanceof Integer) setInt(((Integer) (val)).intValue());
    else if (val instanceof Long) setULong(((Long) (val)).longValue());
    else if (val instanceof Float) setfloat(((Float) (val)).floatValue());
    else if (val instanceof Double) setdouble(((Double) (val)).doubleValue());
    else throw new IllegalArgumentException("type can not be used");
    // Stored only after the native setter returns, so a throw leaves get() returning the previous
    // value.
    value = val;
  }
  
  protected Object value;
  
  /** Frees the native scalar. */
  @Override
  protected void finalize() {
    // Releases the native scalar created by init().
    free();
  }
  
  protected native void init();
  
  protected native void free();
  
  /** Functions to manipulate the scalar with all known internal format */
  protected native void setString(String s);
  
  /** Functions to manipulate the scalar with all known internal format */
  protected native void setIPAddress(String val);
  
  /** Functions to manipulate the scalar with all known internal format */
  protected native void setBoolean(boolean val);
  
  /** Functions to manipulate the scalar with all known internal format */
  protected native void setInt(int val);
  
  /** Functions to manipulate the scalar with all known internal format */
  protected native void setUInt(int val);
  
  /** Functions to manipulate the scalar with all known internal format */
  protected native void setLong(long val);
  
  /** Functions to manipulate the scalar with all known internal format */
  protected native void setULong(long val);
  
  /** Functions to manipulate the scalar with all known internal format */
  protected native void setfloat(float val);
  
  /** Functions to manipulate the scalar with all known internal format */
  protected native void setdouble(double val);

  static { System.loadLibrary(GNI.getLibraryName("com.dalvaza.net.snmp")); }
}
