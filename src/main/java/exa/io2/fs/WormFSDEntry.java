/*
 * Holds one directory entry's path, times, size and a type of file, directory or invalid, filled
 * by setContent or copied from another entry.
 */
package exa.io2.fs;

public class WormFSDEntry {
	static public enum Type {File, Directory, Invalid};
	
	private Type type;
	public String path;
	public long lastModified, lastChanged, lastAccessed;
	public long size;
	
	private WormFSDEntry() { }
	public void setContent(boolean isDirectory, String path, long lastModified, long lastChanged, long lastAccessed, long size) {
		// A size of -1 makes the entry Invalid whatever isDirectory says, and WormFS.stat(entry)
		// refreshes only such entries.
		this.type = (size != -1) ? (isDirectory ? Type.Directory : Type.File) : Type.Invalid;
		this.path = path;
		this.lastModified = lastModified;
		this.lastChanged = lastChanged;
		this.lastAccessed = lastAccessed;
		this.size = size;
	}
	
	/**
	 * Copies every field, path included, so the entry may end up naming a different path.
	 */
	protected void copyFrom(WormFSDEntry other) {
		this.type = other.type;
		this.path = other.path;
		this.lastModified = other.lastModified;
		this.lastChanged = other.lastChanged;
		this.lastAccessed = other.lastAccessed;
		this.size = other.size;
	}
	
	final public boolean isFile() { return type == Type.File; }
	final public boolean isDirectory() { return type == Type.Directory; }
	final public boolean isInvalid() { return type == Type.Invalid; }
}
