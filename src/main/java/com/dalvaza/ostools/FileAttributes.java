package com.dalvaza.ostools;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A wrapper for filesystem attributes.
 *
 * This class permits to retrieve common information from filesystem objects,
 * including access rights, size, modification times and access-control-lists.
 *
 * To load these attributes lazily per file, consider using FileExtended instead.
 */
public class FileAttributes {
  /**
   * Flags, size and times are read once by init and stored. Those getters never re-read the
   * filesystem; only getACL fetches later, on first call.
   */
  protected String filename;

  /**
   * The object represents a regular file.
   */
  public final static int STAT_FILE = 0x01;
  /**
   * The object represents a directory.
   */
  public final static int STAT_DIRECTORY = 0x02;
  /**
   * The object is read-only.
   */
  public final static int STAT_READONLY = 0x04;
  /**
   * The file object represents a device.
   */
  public final static int STAT_DEVICE = 0x08;
  /**
   * The file represents a symbolic link.
   */
  public final static int STAT_LINK = 0x10;
  /**
   * The file is a named pipe.
   */
  public final static int STAT_FIFO = 0x20;
  /**
   * The file represents a socket.
   */
  public final static int STAT_SOCKET = 0x40;
  /**
   * The file is logically hidden to the user.
   */
  public final static int STAT_HIDDEN = 0x80;
  /**
   * The file is a backup or archive.
   */
  public final static int STAT_ARCHIVE = 0x200;
  /**
   * The data of a file is not available immediately.
   */
  public final static int STAT_OFFLINE = 0x400;
  /**
   * The file is part of the operating system.
   */
  public final static int STAT_SYSTEM = 0x800;
  /**
   * The file is being used for temporary storage.
   */
  public final static int STAT_TEMPORARY = 0x1000;
  /**
   * The file is compressed.
   */
  public final static int STAT_COMPRESSED = 0x2000;
  /**
   * The file is encrypted.
   */
  public final static int STAT_ENCRYPTED = 0x4000;

  /** There was an error while retrieving file attributes. */
  public final static int STAT_ERROR = 0x100;
  
  /**
   * For a FileExtended, its own cached instance is returned, not a copy, so both share state.
   * Otherwise a fresh read happens.
   */
  public static FileAttributes getAttributes(File file) {
    if (file instanceof FileExtended) {
      return FileExtended.class.cast(file).getAttributes();
    } else {
      return new FileAttributes(file);
    }
  }

  /**
   * For a FileExtended, fields are copied from its cache, loading it first if empty. The ACL
   * object is shared, not cloned.
   */
  public FileAttributes(File file) {
    if (file instanceof FileExtended) {
      FileExtended fileExtended = FileExtended.class.cast(file);
      copyFrom(fileExtended.getAttributes());
    } else {
      this.filename = file.getPath();
      init(filename);
    }
  }

  private void copyFrom(FileAttributes copy) {
    this.filename = copy.filename;
    this.flags = copy.flags;
    this.size = copy.size;
    this.mtime = copy.mtime;
    this.ctime = copy.ctime;
    this.atime = copy.atime;
    this.btime = copy.btime;
    this.acl = copy.acl;
  }

  /**
   * SimpleDateFormat is not thread-safe. Since each object holds one, a single instance should not
   * be printed from several threads at once.
   */
  private final SimpleDateFormat printDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * A zero time is treated as unset and left out of the output.
   */
  private void printDate(Comma comma, String name, long t) {
    if (t != 0) {
      StringBuilder sb = comma.getBuilder();
      comma.pop();
      sb.append(name);
      sb.append('=');
      addString(sb,printDateFormat.format(new Date(t)));
    }
  }

  private static class Pair {

    public Pair(int value, String description){
      this.value = value;
      this.name = description; 
    };
    public int value;
    public String name;
  }

  /**
   * Entry order sets the printed order of flags. "error" comes last even though its bit (0x100)
   * lies between hidden and archive.
   */
  private final static Pair[] statToName={
    new Pair(STAT_FILE,"file"),
    new Pair(STAT_DIRECTORY,"directory"),
    new Pair(STAT_READONLY,"readonly"),
    new Pair(STAT_DEVICE,"device"),
    new Pair(STAT_LINK,"link"),
    new Pair(STAT_FIFO,"fifo"),
    new Pair(STAT_SOCKET,"socket"),
    new Pair(STAT_HIDDEN,"hidden"),
    new Pair(STAT_ARCHIVE,"archive"),
    new Pair(STAT_OFFLINE,"offline"),
    new Pair(STAT_SYSTEM,"system"),
    new Pair(STAT_TEMPORARY,"temporary"),
    new Pair(STAT_COMPRESSED,"compressed"),
    new Pair(STAT_ENCRYPTED,"encrypted"),
    new Pair(STAT_ERROR,"error")
  };

  /**
   * After set(), the next pop() writes nothing and every later pop() writes ", ". Calling set() on
   * opening a brace gives "flags={file, readonly}" with no leading separator.
   */
  private static class Comma {
    private final StringBuilder sb;
    private boolean b;

    public Comma(StringBuilder sb) {
      this.sb=sb;
      this.b=false;
    }
    public void set() {
      b=true;
    }
    public void pop() {
      if (b) 
        b=false;
      else
        this.sb.append(", ");
    }
    public StringBuilder getBuilder() {
      return this.sb;
    }
  }

  /**
   * Only strings containing a space or a double quote are quoted. Backslashes are escaped before
   * quotes so the added backslashes are not doubled; a "b becomes "a \"b". Null appends nothing.
   */
  private static void addString(StringBuilder sb,String s) {
    if (s!=null) {
      boolean quoted=(s.indexOf(' ')!=-1)||(s.indexOf('"')!=-1);
      if (quoted) {
        sb.append('\"');
        sb.append(s.replace("\\","\\\\").replace("\"","\\\""));
        sb.append('\"');
      } else
        sb.append(s);
    }
  }

  /**
   * Output looks like: /tmp/a, flags={file}, size=3, acls={owner=u, group=g, entries={u: {read,
   * write}}}.
   */
  private String getAttributesAsString() {
    StringBuilder sb=new StringBuilder();
    addString(sb,filename);
    // The comma starts unset, so the item after the filename is preceded by ", ".
    Comma comma=new Comma(sb);
    if (flags!=0) {
      comma.pop();
      sb.append("flags={");
      int flags = getFlags();
      comma.set();
      for (Pair p:statToName)
        if ((flags&p.value)!=0) {
          comma.pop();
          sb.append(p.name);
        }
      sb.append('}');
    }
    // A size of 0 is printed; only a negative size is left out.
    if (size>=0) {
      comma.pop();
      sb.append("size=");
      sb.append(size);
    }

    printDate(comma,"mtime", mtime);
    printDate(comma,"ctime", ctime);
    printDate(comma,"atime", atime);
    printDate(comma,"btime", btime);

    // The ACL is fetched and cached only when init reported no error. A failed fetch prints
    // acls=error instead of throwing, so toString can make a native ACL call.
    if (exists()) {
      try {
        ACList acls = getACL();
        if (acls!=null) {
          comma.pop();
          sb.append("acls={");
          comma.set();
          if (acls.owner!=null && acls.owner.length()!=0) {
            comma.pop();
            sb.append("owner=");
            addString(sb,acls.owner);            
          }
          if (acls.group!=null && acls.group.length()!=0) {
            comma.pop();
            sb.append("group=");
            addString(sb,acls.group);            
          }
          comma.pop();
          sb.append("entries={");
          comma.set();
          for (ACEntry acl:acls.entries) {
            comma.pop();
            addString(sb,acl.identifier);
            sb.append(": ");
            if (acl.deny)
              sb.append("deny ");
            sb.append('{');
            comma.set();
            int flags=acl.flags;
            if ((flags & ACEntry.READ)!=0) {
              comma.pop();
              sb.append("read");
            }
            if ((flags & ACEntry.WRITE)!=0) {
              comma.pop();
              sb.append("write");
            }
            if ((flags & ACEntry.EXECUTE)!=0) {
              comma.pop();
              sb.append("execute");
            }
            // Zero flags print "none". Bits outside read, write and execute alone print empty
            // braces.
            if (flags==0) {
              comma.pop();
              sb.append("none");
            }
            sb.append('}');
          }
          // The first brace closes entries and the second closes acls.
          sb.append('}');
          sb.append('}');
        }
      } catch (IOException e) {
        comma.pop();
        sb.append("acls=error");
      }
    }
    return sb.toString();
  }
  
  public String toString() {
    return getAttributesAsString();
  }

  public FileAttributes(String filename) {
    this.filename = filename;
    init(filename);
  }

  public String getPath() {
    return filename;
  }

  public File getFile() {
    return new File(filename);
  }

  /**
   * True unless init set STAT_ERROR, so a failed lookup reads as a missing file.
   */
  public boolean exists() {
    return (flags&STAT_ERROR)==0;
  }
  public native boolean isAbsolute();

  /**
    * File exists and is a directory.
    */
  public boolean isDirectory() {
    return (flags&STAT_DIRECTORY)!=0;
  }
  /**
    * File exists and is a regular file.
    */
  public boolean isFile() {
    return (flags&STAT_FILE)!=0;
  }
  public boolean isHidden() {
    // File exists and is hidden.
    return (flags&STAT_HIDDEN)!=0;
  }
  public boolean isReadOnly() {
    return (flags&STAT_READONLY)!=0;
  }
  /**
   * File exists and is a symbolic link.
   */
  public boolean isLink() {
    return (flags&STAT_LINK)!=0;
  }
  /**
   * File exists and is a socket.
   */
  public boolean isSocket() {
    return (flags&STAT_SOCKET)!=0;
  }
  /**
   * File exists and is a device.
   */
  public boolean isDevice() {
    return (flags&STAT_DEVICE)!=0;
  }
  /**
   * File exists and is a fifo.
   */
  public boolean isFifo() {
    return (flags&STAT_FIFO)!=0;
  }

  /**
   * File exists and is a device.
   */
  public boolean isCharacter() {
    // Same as isDevice. Character and block devices are not told apart.
    return isDevice();
  }
  /**
   * File is archive
   */
  public boolean isArchive() {
    return (flags&STAT_ARCHIVE)!=0;
  }
  /**
   * File is offline
   */
  public boolean isOffline() {
    return (flags&STAT_OFFLINE)!=0;
  }
  /**
   * File is part of the operating system
   */
  public boolean isSystem() {
    return (flags&STAT_SYSTEM)!=0;
  }
  /**
   * File is being used for temporary storage
   */
  public boolean isTemporary() {
    return (flags&STAT_TEMPORARY)!=0;
  }
  /**
   * File is compressed
   */
  public boolean isCompressed() {
    return (flags&STAT_COMPRESSED)!=0;
  }
  /**
   * File is encrypted
   */
  public boolean isEncrypted() {
    return (flags&STAT_ENCRYPTED)!=0;
  }

  /**
   * Returns the flags.
   */
  public int getFlags() {
    return flags;
  }

  /**
   * A Date is built even for a time of 0. Only creationDate maps 0 to null.
   */
  public Date lastModifiedDate() {
    return new Date(mtime);
  }
  public Date lastAccessDate() {
    return new Date(atime);
  }
  public Date lastFileStatusChangeDate() {
    return new Date(ctime);
  }

  /**
    * Returns File creation date, or returns null if not available.
    */
  public Date creationDate() {
    return (btime!=0)?new Date(btime):null;
  }

  /**
    * Returns File last modification date.
    */
  public long lastModified() {
    return mtime;
  }
  /**
    * Returns File last access date.
    */
  public long lastAccess() {
    return atime;
  }
  /**
    * Returns File last file status change date.
    */
  public long lastFileStatusChange() {
    return ctime;
  }
  /**
    * Returns File creation date, or returns 0 if not available.
    */
  public long creation() {
    return btime;
  }
  /**
    * Returns File length.
    */
  public long length() {
    return size;
  }

  /**
   * Retrieve the acl of the file.
   */
  public ACList getACL()
    throws IOException
  {
    // The ACL is fetched once and kept. A throwing fetch leaves acl null, so the next call tries
    // again.
    if (null == acl)
      acl = FileACL.getACL(filename);
    return acl;
  }

  /**
   * Returns the operating system read-access maximal permissions for the file.
   */
  public native boolean canRead();
  
  /**
   * Returns the operating system write-access maximal permissions for the file.
   */
  public native boolean canWrite();
  
  /**
   * Returns the operating system execute-access maximal permissions for the file.
   */
  public native boolean canExecute();
  
  /**
   * Returns the device major and minor number, and the inode number.
   *
   * @return {deviceMajor, deviceMinor, inode} as unsigned long
   */
  public static native long[] getFileDeviceAndInode(String filename) throws IOException;

  /** Initializes object from pathname */
  protected native void init(String filename);

  /**
   * Filled by native init or by copyFrom. flags is a bitwise OR of STAT_ constants.
   */
  protected int    flags;
  protected long   size;
  protected long   mtime;
  protected long   ctime;
  protected long   atime;
  protected long   btime;
  protected ACList acl;

  /**
   * With no arguments, only the usage line is printed, since the loop has nothing to do.
   */
  public static void main(String[] args) {
    if (args.length == 0) {
      System.err.println("usage: ... [files]");
    }
    for (String file:args) {
      FileAttributes attributes = new FileAttributes(file);
      System.out.println(attributes);
    }
  }

  static {
    System.loadLibrary(com.dalvaza.gni.GNI.getLibraryName("com.dalvaza.ostools"));
  }
}
