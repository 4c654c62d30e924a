package com.dalvaza.bee.protocols;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/* <p>The PathSearchURLConnection is a URLConnection that looks for its resources 
 in pre-determined paths, typically represented by a : separated list of folders (paths).</p> */
public class PathSearchURLConnection extends URLConnection {
    
    @Override
    public void connect() throws IOException {
        // Nothing is opened here. The file is looked up again on every stream or timestamp
        // request.
        connected=true;
    }
    
    protected String path;

    public PathSearchURLConnection(URL url, String path) {
        super(url);
        this.path=path;
        doInput=true;
        doOutput=false;
    }
    
    /** Gets the search list associated with this connection */
    protected String getPath() {
        return path;
    }
    
    @Override
    /* Always returns "text/plain" */
    public String getContentType() {
        return "text/plain";
    }
    
    @Override
    /* Returns a FileInputStream on the file found, or throws a FileNotFound exception */
    public InputStream getInputStream() throws IOException {
        File f=getFile();
        if (f!=null) {
            return new FileInputStream(f);
        }
        throw new FileNotFoundException(url.toString());
    }
    
    /** Gets the last modification time returned by the file associated
     * with this resource, or 0 if no file is found. */
    @Override
    public long getLastModified() {
        File f=getFile();
        if (f!=null) {
            return f.lastModified();
        }
        return 0;
    }
    
    /** Gets the real path of this file, looking at the path string and actually 
     * locating the file to query real path name. If there is no file
     * matching the specified query, then it returns the most likely absolute 
     * path based on the path concatenation.
     */
    public String getRealPath() {
        File f=getFile();
        if (f!=null) {
            return f.getAbsolutePath();
        }
        String name=url.getFile().substring(1);
        String [] pathComponents=getPath().split(File.pathSeparator);
        // No match was found, so the name is joined to the first list entry even though that file
        // does not exist.
        f=new File(pathComponents[0],name);
        return f.getAbsolutePath();
    }
    
    /** This method is used internally to query the real file */
    private File getFile() {
        // Drop the first character, which is expected to be the leading slash of the URL file
        // part, so the name resolves relative to each folder. An empty file part throws.
        String name=url.getFile().substring(1);
        String[]pathComponents=getPath().split(File.pathSeparator);
        // Folders are tried in list order, and the first existing match wins.
        for(String s:pathComponents) {
            File f=new File(s, name);
            // Skip a candidate whose canonical form lies outside its folder. For example, with
            // folder /a, the name ../b/x resolves to /b/x and is passed over.
            if (f.exists() && checkIsAChildOf(new File(s),f))
                return f;
        }
        return null;
    }

    /**
     * Returns true if child is a child of the hierarchy defined by parent.
     * <br>This method compares the canonical path of the specified files, therefore
     * the files need not exist.
     * <br/>For instance, if parent is /b/a then both /b/a/c and /b/../b/a/d returns true,
     * whereas /ab returns false...
     * @param parent
     * @param child
     * @return <code>true</code> if child is located in the hierarchy defined by parent
     * 
     */
    private static boolean checkIsAChildOf(File parent, File child) {
        try {
            parent=parent.getCanonicalFile();
            child=child.getCanonicalFile();
        } catch (IOException e) {
            // Canonicalisation failure becomes unchecked and escapes getInputStream and
            // getLastModified.
            throw new RuntimeException(e);
        }
        // Walk up from the child to the filesystem root. /ab fails against /a because its only
        // ancestor is /.
        while (child!=null) {
            if (child.equals(parent)) return true;
            child = child.getParentFile();
        }
        return false;
    }
}
