/*
 * Runs a small command shell over WormFS stores. With no arguments it reads lines from standard
 * input, joins lines that end in a backslash, splits each line into tokens with quotes and
 * escapes, and runs them; with arguments it runs those directly. command splits the tokens at ";"
 * and passes each group to onecommand, which resets the ls switches and dispatches on the first
 * word. The inner Fs holds the currently opened store and its URI. cd pushes the current Fs on
 * subs and cdup pops it back, so the stack records where ".." returns to.
 */
package exa.io2.fs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WormFSTools {
    
    public static void main(String[] args) throws IOException, URISyntaxException {
        WormFSTools tools = new WormFSTools(args);
        tools.main();
    }
    
    public WormFSTools(String[] args) {
        this.args = args;
    }
    
    /**
     * Only the interactive loop catches errors, so a bad line prints its message and the session
     * goes on; in argument mode they propagate. The prompt uses Fs.toString, which is empty while
     * nothing is opened, and a null from readLine (end of input) ends the loop.
     */
    public void main() throws IOException, URISyntaxException {
	
	if(args.length==0) {
	    BufferedReader reader=new BufferedReader(new InputStreamReader(System.in));
	    while(true) {
		System.out.print(fs + ">");
		System.out.flush();
		String line=readLine(reader);
		if(line==null) break;
		try {
		    String argv[]=tokenize(line);
		    if(argv.length!=0) command(argv);
		} catch(IOException io) {
		    System.err.println(io.getMessage());
		} catch(URISyntaxException e) {
		    System.err.println(e.getMessage());
		}
	    }
	} else {
	    command(args);
	}
    } 
    
    /**
     * Keeps the store and its URI together; close clears both, so isOpened and toString stay
     * consistent.
     */
    public class Fs {
        
        private WormFS fs;
        private String uri;
        
        public Fs() { }
        
        /**
         * Wraps a store from getSubWormFS; uri here is the relative path given to cd, not a full
         * URI.
         */
        private Fs(WormFS fs,String uri) throws IOException {
            this.fs = fs;
            this.uri = uri;
        }
 
        public Fs(URI uri,boolean readOnly) throws IOException {
            open(uri,readOnly);
        }
        
        public String getUri() {
            return uri;
        }
        
        public void close() {
            if(fs!=null) {
                WormFSFactory.destroy(fs);
                fs = null;
                uri = null;
            }
        }
        
        public boolean isOpened() {
            return fs != null;
        }
    
        /**
         * Closing first destroys the previous store through the factory before the new one
         * replaces it.
         */
        public void open(URI uri,boolean readOnly) throws IOException {
            close();
            fs = WormFSFactory.get(uri,readOnly);
            this.uri = uri.toASCIIString();
        }
        
        public Fs getSubWormFS(String path) throws IOException {
            return new Fs(fs.getSubWormFS(path),path);
        }
        
        @Override
        public String toString() {
            return fs != null ? uri : "";
        }
        
        public WormFSDEntry[] list(boolean recursive) throws IOException {
            return fs.list(recursive);
        }
        
        /**
         * Only an AggregatedWormFS has generations, looked up through the serial of the path; any
         * other store gives "-".
         */
        public String getGeneration(String path) throws IOException {
            AggregatedWormFS afs = fs instanceof AggregatedWormFS ?
                (AggregatedWormFS)AggregatedWormFS.class.cast(fs) :
                null;
            return afs != null ? afs.getGeneration(afs.getSerial(path)) : "-";
        }
        
        public WormFS getFS() {
            return fs;
        }
        
    }
    
    /**
     * A trailing backslash is dropped and the next line appended, so "ls \" followed by "-l" gives
     * "ls -l". At end of input the text collected so far is returned, or null if there is none.
     */
    protected static String readLine(BufferedReader reader)
	throws IOException {
	
	String buffer = "";
	boolean cont;

	do {
	    String line = reader.readLine();
	    if(line==null) return buffer.length()!=0 ? buffer : null;
	    if(line.length()!=0 && line.charAt(line.length()-1)=='\\') {
		cont = true;
		buffer += line.substring(0,line.length()-1);
	    } else {
		cont = false;
		buffer += line;
	    }
	} while(cont);
	return buffer;
    }

    /**
     * Maps the character after a backslash; a quote, an apostrophe or a backslash stands for
     * itself, and any other character raises an IOException.
     */
    protected static char getEscapedChar(char c)
	throws IOException {
	
	switch(c) {
	case 'b':
		return '\b';
	case 'f':
		return '\f';
	case 'n':
		return '\n';
	case 'r':
		return '\r';
	case 't':
		return '\t';
	case '"':
	case '\'':
	case '\\':
		return c;
	}
	throw new IOException("Bad escape: " + c);
    }
    
    /**
     * Outside quotes, spaces and tabs separate tokens; a quote sets token, so "" still yields an
     * empty argument. Escapes work inside and outside quotes. For example, a "b c" \"d gives three
     * tokens: a, b c and "d.
     */
    protected static String[] tokenize(String line)
	throws IOException {
	
	List<String> args = new ArrayList<String>();
	StringBuilder buffer = new StringBuilder();
	boolean inquote = false;
	boolean token = false;

	// one extra pass with a NUL character flushes the last token
	for(int i=0;i<=line.length();++i) {
	    char c = i<line.length() ? line.charAt(i) : 0;
	    if(c=='\\') {
		buffer.append(getEscapedChar(line.charAt(++i)));
	    } else if(!inquote && c=='\"') {
		inquote = true;
		token = true;
	    } else if(inquote && c=='\"') {
		inquote = false;
	    } else if(inquote && (c==' ' || c=='\t')) {
		buffer.append(c);
	    } else if(c==' ' || c=='\t' || c==0) {
		if(buffer.length()!=0 || token) {
		    args.add(buffer.toString());
		    buffer.setLength(0);
		    token = false;
		}
	    } else {
		buffer.append(c);
	    }
	}
	if(buffer.length()!=0) throw new IOException("Unterminated line");
	return args.toArray(new String[0]);
    }

	//////////////////////////////////////////////////////////////////////////
	// Static Tools

	protected static String escape(String s) {
		return
			"\"" +
			s
				.replace("\\", "\\\\")
				.replace("\"", "\\\"") +
			"\"";
	}

	/**
	 * Each argument is quoted by escape and joined with single spaces, so tokenize on the result
	 * gives the same arguments back.
	 */
	protected static String merge(String args[])
		throws IOException {

		StringBuilder buffer = new StringBuilder();

		for(String arg : args) {
			if(buffer.length()!=0) buffer.append(' ');
			buffer.append(escape(arg));
		}
		return buffer.toString();
	}

    /**
     * The US locale fixes the day and month names that ls prints in verbose listings.
     */
    private static SimpleDateFormat DATE_FORMAT_STANDARD = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy",Locale.US);
    
    /**
     * A URI with a scheme other than file is returned as given; anything else becomes an absolute
     * local path, with relative paths resolved against the working directory.
     */
    protected final static String validateUri(String dir) throws IOException {
        try {
            URI uri = new URI(dir);
            uri = uri.normalize();
            if(uri.getScheme()!=null && !uri.getScheme().equals("file")) return dir;
            File f = new File(uri.getPath());
            return f.getAbsolutePath();
        } catch(URISyntaxException e) {
            throw new IOException(e);
        }
    }
    
    /**
     * With no operands "." is added to the caller's list, so ls with nothing opened lists the
     * working directory.
     */
    protected final static List<String> validateUris(List<String> dirs) throws IOException {
        List<String> uris = new ArrayList<String>();
        if(dirs.size()==0) dirs.add(".");
        for(String dir : dirs) uris.add(validateUri(dir));
        return uris;
    }

    /**
     * The pass with i equal to args.length runs the last group. An empty group, as from "a ; ; b"
     * or a trailing ";", reaches onecommand as an empty array and prints usage. An exception in
     * one group stops the groups after it.
     */
    protected void command(String[] args)
        throws IOException, URISyntaxException {
        
	List<String> list = new ArrayList<String>();
	for(int i=0;i<=args.length;++i) {
	    if(i==args.length || args[i].equals(";")) {
		onecommand(list.toArray(new String[0]));
		list.clear();
	    } else {
		list.add(args[i]);
	    }
	}
    }
	
    protected void onecommand(String[] args)
        throws IOException, URISyntaxException {

	    if(args.length==0) {
	        System.err.println("Usage: ... [command] [directory|URL]");
		return;
	    }
	
	    // Clears -R and -l so switches from an earlier ls do not carry over.
	    reset();

        String command = args[0].toLowerCase();
        if(command.equals("ls") || command.equals("dir")) {
            List<String> dirs = new ArrayList<String>();
            for(int i=1;i<args.length;++i) {
                // Options starting with "--" are rejected; a single-dash cluster such as -lR is
                // read one letter at a time.
                if(args[i].length()>=2 && args[i].charAt(0)=='-' && args[i].charAt(1)=='-') {
                    throw new IOException("Unrecognized option: " + args[i]);
		        } else if(args[i].length()!=0 && args[i].charAt(0)=='-') {
		            for(int j=1;j<args[i].length();++j) {
		                char c=args[i].charAt(j);
		                switch(c) {
		                case 'R':
		                    recursive = true;
		                    break;
		                case 'l':
		                    verbose = true;
		                    break;
		                default:
		                    throw new IOException("Unrecognized ls switch: " + c);
		                }
		            }
                } else {
                    dirs.add(args[i]);
                }
    	    }
            // With no operands and a store open, the one-null list runs the loop once without
            // opening, listing the current store. Otherwise each operand is opened in turn,
            // replacing the current store, and a failure is printed for that operand while the
            // loop continues.
            List<String> uris = dirs.size()==0 && fs.isOpened() ? listWithOneNull : validateUris(dirs);
    	    for(String uri : uris) {
                try {
                    if(uri != null) open(uri);
                    ls();
                } catch(IOException io) {
                    System.out.println(uri + ":" + io.getMessage());
                }
    	    }
        } else if(command.equals("open")) {
            // Exactly one path operand is accepted.
            String dir = null;
            for(int i=1;i<args.length;++i) {
                if(args[i].length()>=2 && args[i].charAt(0)=='-' && args[i].charAt(1)=='-') {
                    throw new IOException("Unrecognized option: " + args[i]);
                }
                if(dir != null) {
                    throw new IOException("Duplicate path");
                }
                dir = args[i];
            }
            if(dir == null) throw new IOException(command + ": missing operand");
            open(dir);
	    } else if(command.equals("pwd")) {
            System.out.println(fs.uri);
	    } else if(command.equals("cd")) {
            // Operands apply in order, so "cd a b" descends twice; ".." pops, "." does nothing,
            // and no operand closes the current store.
            boolean hasCd = false;
            for(int i=1;i<args.length;++i) {
                if(args[i].length()>=2 && args[i].charAt(0)=='-' && args[i].charAt(1)=='-') {
                    throw new IOException("Unrecognized option: " + args[i]);
                }
                String dir = args[i];
                hasCd = true;
                if(dir == null) {
                    close();
                } else if(dir.equals("..")) {
                    cdup();
                } else if(!dir.equals(".")) {
                    cd(dir);
                }
            }
            if(!hasCd) close();
        } else if(command.equals("cat") || command.equals("type")) {
            for(int i=1;i<args.length;++i) {
                if(args[i].length()>=2 && args[i].charAt(0)=='-' && args[i].charAt(1)=='-') {
                    throw new IOException("Unrecognized option: " + args[i]);
                }
                String filename = args[i];
                // Reads through an 8192-byte buffer until readBytes returns zero or less; the
                // finally block closes the file even when writing fails.
                WormFSReader file = fs.fs.openFile(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while((count=file.readBytes(buffer))>0) System.out.write(buffer,0,count);
                } finally {
                    file.close();
                }
            }
        } else if(command.equals("rm") || command.equals("del")) {
            List<String> dirs = new ArrayList<String>();
            for(int i=1;i<args.length;++i) {
                if(args[i].length()>=2 && args[i].charAt(0)=='-' && args[i].charAt(1)=='-') {
                    throw new IOException("Unrecognized option: " + args[i]);
                }
                dirs.add(args[i]);
            }
            if(dirs.size()==0) throw new IOException(command + ": missing operand");
            // All operands go to unlink in one call.
            fs.fs.unlink(dirs);
        } else if(command.equals("cp") || command.equals("copy")) {
            List<String> dirs = new ArrayList<String>();
            for(int i=1;i<args.length;++i) {
                if(args[i].length()>=2 && args[i].charAt(0)=='-' && args[i].charAt(1)=='-') {
                    throw new IOException("Unrecognized option: " + args[i]);
                }
                dirs.add(args[i]);
            }
            // The last operand is the destination. If it is missing or a file, exactly one source
            // is copied to that name; if it is a directory, each source is copied into it. In both
            // cases the resulting atoms are committed together only after all copies are made.
            if(dirs.size()<2) throw new IOException(command + ": missing file operand");
            String dest = dirs.get(dirs.size()-1);
            WormFSDEntry stat = fs.fs.stat(dest);
            if(stat==null || stat.isFile()) {
                if(dirs.size()!=2) throw new IOException(command + ": destination must be a directory");
                WormFSAtom atom = fs.fs.copyFile(dirs.get(0),dirs.get(1));
                fs.fs.commitAtoms(new WormFSAtom[] { atom });
            } else if(stat.isDirectory()) {
                List<WormFSAtom> atoms = new ArrayList<WormFSAtom>();
                for(int i=0;i<dirs.size()-1;++i) {
                    atoms.add(fs.fs.copyFile(dirs.get(i),dest));
                }
                fs.fs.commitAtoms(atoms.toArray(new WormFSAtom[0]));
            } else {
                throw new IOException(command + ": destination does not exist");
            }
        } else if(command.equals("close")) {
            close();
        } else if(command.equals("mount")) {
            List<String> dirs = new ArrayList<String>();
            for(int i=1;i<args.length;++i) {
                if(args[i].length()>=2 && args[i].charAt(0)=='-' && args[i].charAt(1)=='-') {
                    throw new IOException("Unrecognized option: " + args[i]);
                }
                dirs.add(args[i]);
            }
            // Without an open store, the first operand is opened as the store and the second is
            // the mount point; an open failure is printed and the command ends. With a store open,
            // the single operand is the mount point.
            if(fs.getFS()==null) {
                if(dirs.size()<2) throw new IOException(command + ": missing WormFS path mount point path operand");
                if(dirs.size()>2) throw new IOException(command + ": too many operands");
                try {
                    open(dirs.get(0));
                } catch(IOException io) {
                    System.out.println(dirs.get(0) + ":" + io.getMessage());
                    return;
                }
            } else {
                if(dirs.size()<1) throw new IOException(command + ": missing target operand");
                if(dirs.size()>1) throw new IOException(command + ": too many operands");
            }
            WormFSMountPoint.mount(fs.getFS(),dirs.get(dirs.size()-1));
        } else {
            throw new IOException("Unrecognized command: " + command);
        }
    }
    
    protected void reset() {
        recursive = false;
        verbose = false;
    }
    
    /**
     * In verbose mode each entry shows a "d" flag for directories, the generation, the
     * modification date, the size padded to ten places and the path, framed by the store URI and a
     * total count.
     */
    protected void ls()
	throws IOException {

	    WormFSDEntry list[] = fs.list(recursive);
	    if(verbose) System.out.println(fs.uri + ":");
	    for(WormFSDEntry entry : list) {
		    if(verbose) {
			    Date modified = new Date(entry.lastModified);
			    System.out.println(
				    String.format(
					    "%s %s %s\t%10d %s",
					    entry.isDirectory() ? "d" : "",
					    fs.getGeneration(entry.path),
					    DATE_FORMAT_STANDARD.format(modified),
					    entry.size,
					    entry.path));
		    } else {
			    System.out.println(entry.path);
		    }
	    }
	    if(verbose) System.out.println("Total " + Integer.toString(list.length) + " entries");
    }
    
    /**
     * Opens read-write into the current Fs, replacing its store; subs is left as it is.
     */
    protected void open(String uri)
        throws IOException, URISyntaxException {

	    fs.open(new URI(uri),false);
    }
    
    /**
     * Any text that parses as a URI with a scheme counts as absolute, so "file:/x" is absolute
     * while "a/b" falls through to the local file rule.
     */
    protected static boolean isAbsolute(String path) {
        try {
            URI uri = new URI(path);
            if(uri.getScheme()!=null) return true;
        } catch(URISyntaxException e) {
        }
        File file = new File(path);
        return file.isAbsolute();
    }
    
    protected void cd(String path)
        throws IOException, URISyntaxException {
        
        // A new store is opened when nothing is open or the path is absolute; otherwise the path
        // is opened under the current store. The old Fs is pushed even when it holds nothing, so
        // cdup can return to it.
        Fs sub = !fs.isOpened() || isAbsolute(path) ?
            new Fs(new URI(path),false) :
            fs.getSubWormFS(path);
        subs.add(fs);
        fs=sub;
    }
    
    protected void cdup()
        throws IOException {
        
        // With an empty stack there is nothing to return to, so the current store is just closed.
        if(subs.size()==0) {
            close();
        } else {
            fs.close();
            fs=subs.get(subs.size()-1);
            subs.remove(subs.size()-1);
        }
    }
    
    /**
     * Closes only the current store; entries on subs stay open.
     */
    protected void close() {
        fs.close();
    }
    
        /**
         * Never null; while nothing is opened it is an empty Fs.
         */
        protected Fs fs = new Fs();
    protected List<Fs> subs = new ArrayList<Fs>();
	    boolean verbose = false;
	    boolean recursive = false;
	    /**
	     * Its single null entry tells ls to list the already opened store instead of opening one.
	     */
	    protected final static List<String> listWithOneNull = new ArrayList<String>() { { add(null); } };
	
	    protected final String[] args;
	
	}
